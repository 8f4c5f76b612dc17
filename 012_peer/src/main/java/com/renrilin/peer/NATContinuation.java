/*
 * Runs one NAT traversal toward a remote peer on a dedicated worker thread: start() picks the
 * first state from the role and launches run(), which loops over the state codes until STOP. Each
 * state either reflects to learn public locations, or listens or connects through the
 * PeerConnector, or sends invite, callback or swap messages through the rendezvous peer, and then
 * waits on MONITOR. Other threads move the machine by calling setState, and the inner
 * EventListener sets SUCCESS when a JoinEvent names the remote peer. waitTimeout tells the worker
 * whether such a change arrived during its wait. Once STOP is reached, the listener is removed,
 * any listen is cancelled and the remote peer is told through finishContinuation.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.utils.UniqueId;

import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives a NAT traversal between the local peer and a remote peer through a rendezvous peer, as a state machine run on
 * its own worker thread.
 */
final class NATContinuation implements Runnable {
   
   private static final Logger log = Logger.getLogger(NATContinuation.class.getName());
   /**
    * Timeouts are in milliseconds. T_LISTEN and T_SWAP are computed once from T_CONNECT when the
    * class loads, giving 12000 and 15000 ms with the default 5000, so changing T_CONNECT later
    * does not change them.
    */
   public static long T_CONNECT = 5000;
   public static long T_LISTEN = T_CONNECT * 2 + 2000;
   public static long T_SWAP = T_CONNECT * 3;
   /**
    * Lower-cased once so that reflect can match a SocketException message without regard to case.
    */
   private static final String ADDRESS_IN_USE = "Address already in use".toLowerCase();

   /**
    * Retries are counted from zero and the give-up test is reflectRetryCount >
    * MAX_REFLECT_ATTEMPTS, so a start state keeps trying until the fifth address-in-use retry has
    * happened.
    */
   private static int MAX_REFLECT_ATTEMPTS = 4;
   /**
    * Under the post-increment test in SWAP, swapCount values 0, 1 and 2 pass, so three swap rounds
    * run per traversal before STOP.
    */
   public static int MAX_SWAP_ATTEMPTS = 3;

   public static final byte A_ROLE = 0; // Active
   public static final byte P_ROLE = 1; // Passive

   // Distinct codes for various local actions
   public static final byte SUCCESS = 0; // Successful connect
   public static final byte STOP = 1;
   public static final byte SWAP = 9;

   /**
    * A_ states belong to the side that reflects and invites first, and P_ states to the side that
    * first tries a plain connect; SUCCESS, STOP and SWAP are shared by both.
    */
   public static final byte A_START = 2;
   public static final byte A_INV_SENT = 3;
   public static final byte A_INV_ACK = 4;
   public static final byte A_CB_SENT = 5;
   
   public static final byte P_START = 6;
   public static final byte P_INV_ACK = 7;
   public static final byte P_CB_ACK = 8;
   
   /**
    * role can change through setRole, while originalRole keeps the role given at construction and
    * is the one baked into asString.
    */
   private byte role = A_ROLE; // A or P
   private final byte originalRole; // never changes
   private byte state = A_START;
   /**
    * The local location that the connector listens on and binds outbound connects to; replacing it
    * through setBindLocation cancels the listen on the previous one.
    */
   private ILocation bindLocation;
   /**
    * Public locations recorded through addPublicLocation; predictLocation reads the first two, and
    * reset empties the list.
    */
   private final ArrayList<ILocation> publicLocations = new ArrayList<ILocation>();
   private final long natId;
   private final Peer peer;
   private final RemotePeer remotePeer;
   private RemotePeer rendezvousPeer;
   private Thread worker;
   private final EventListener eventListener;

   // guards state changes and wakes the worker waiting in waitTimeout()
   private final Object[] MONITOR = new Object[0];
   /**
    * Set by setState and cleared at the start of each waitTimeout, so it records whether a state
    * change arrived during that wait.
    */
   private boolean stateSet;

   private String asString = null;
   /**
    * Wall-clock time at which setState first moved to STOP; it stays zero until then.
    */
   private long stopTime;
   /**
    * Counts address-in-use retries inside reflect; the start states compare it with
    * MAX_REFLECT_ATTEMPTS, and setRole puts it back to zero.
    */
   private int reflectRetryCount;

   NATContinuation(long natId, Peer peer, RemotePeer remotePeer, byte role) {
      this.natId = natId;
      this.role = role;
      originalRole = role;
      this.peer = peer;
      this.remotePeer = remotePeer;
      this.eventListener = new EventListener();

      // Built once, with the original role as a number; toString appends the current role and
      // state on each call.
      asString = "[NATContinuation[" + this.natId + "](" + originalRole + "):" + this.peer.getGuid() + "<->"
            + this.remotePeer.getGuid() + "]";
      log.fine(asString + "[" + getRoleString(role) + "] CONSTRUCTED.");
   }

   public long getNatId() {
      return natId;
   }

   /**
    * Clears the recorded public locations and, through setBindLocation(null), cancels any listen
    * on the current bind location.
    */
   public void reset() {
      publicLocations.clear();
      setBindLocation(null);
   }

   public byte getState() {
      return state;
   }

   boolean isStopped() {
      return state == STOP;
   }

   long getStopTime() {
      return stopTime;
   }

   /**
    * Requires at least one public location; with an empty list, get(0) throws, and run turns that
    * into STOP. With two or more, the port is extrapolated from the first two as 2*p2 - p1 on p1's
    * address, so ports 40000 then 40002 predict 40004. Results outside 1025..65534 are clamped to
    * that range after a warning, and any further entries are ignored.
    */
   private final ILocation predictLocation() {
      ILocation predicted = null;
      if (publicLocations.size() == 1) {
         predicted = publicLocations.get(0);
      } else {
         ILocation p1 = publicLocations.get(0);
         ILocation p2 = publicLocations.get(1);
         Location l = new Location();
         l.setAddress(p1.getAddress());
         int port = 2 * p2.getPort() - p1.getPort();

         // Clamp a bad predicted port into range so we don't throw an exception.  Still want to log
         // a warning when this occurs.
         if (port < 1025) {
            logBadPort(port);
            port = 1025;
         } else if (port > 65534) {
            logBadPort(port);
            port = 65534;
         }

         l.setPort(port);
         predicted = l;
         log.finer(this + "predictLocation(): predicted=" + predicted + ", " + "publicLocations=" + publicLocations);
      }
      return predicted;
   }

   private void logBadPort(int port) {
      String msg = "Bad port=" + port + ", " + this;
      log.warning(msg);
   }

   byte getRole() {
      return role;
   }

   /**
    * Changing the role restarts the reflect retry budget; the state is not touched here.
    */
   void setRole(byte role) {
      byte oldRole = this.role;
      this.role = role;
      reflectRetryCount = 0;
      log.fine(this + "SET ROLE; oldRole=" + getRoleString(oldRole));
   }

   /**
    * STOP is terminal: once it is reached, later calls are logged and ignored. Each accepted
    * change, even to the same value, sets stateSet and notifies MONITOR, so a worker blocked in
    * waitTimeout wakes early and sees a changed-state result.
    */
   void setState(byte state) {
      synchronized (MONITOR) {
         byte oldState = this.state;
         if (oldState != STOP) {
            this.state = state;
            if (this.state == STOP) {
               stopTime = System.currentTimeMillis();
            }
            if (log.isLoggable(Level.FINER)) {
               log.finer(this + "SET STATE; oldState=" + getStateString(oldState));
            }
            stateSet = true;
            MONITOR.notify();
         } else {
            log.warning(this + "SET STATE; Already STOPPED attempting to set state=" + state);
         }
      }
   }

   void addPublicLocation(ILocation exLocation) {
      publicLocations.add(exLocation);
   }

   public RemotePeer getRendezvousPeer() {
      return rendezvousPeer;
   }

   ILocation getBindLocation() {
      return bindLocation;
   }

   void setBindLocation(ILocation bindAddress) {
      
      // The previous bind location has its listen cancelled first, with failures only logged, so
      // the old one is released before the field is overwritten; passing null just cancels.
      if (bindLocation != null) {
         try {
            log.fine(this + " Cancelling previous bindLocation=" + bindLocation);
            peer.getPeerConnector().cancelListen(bindLocation);
         }
         catch (Throwable e) {
            log.log(Level.WARNING, "Exception cancelling listen " + e + ", " + this, e);
         }
      }
      
      bindLocation = bindAddress;
   }

   public void start() {
      
      // Runs at most once: a stopped continuation, or one whose worker already exists, is left
      // alone. Otherwise it resets, enters A_START or P_START from the current role, and starts
      // the worker running run().
      if (state == STOP || worker != null) { 
         log.warning(this + "Attempted to start in stop state OR already started - " + remotePeer);
         return;
      }
      
      reset();
      setState(role == A_ROLE ? A_START : P_START);
      log.fine(this + "start()...");

      worker = new Thread(this, "NATContinuation-" + hashCode());
      log.fine(this + "start()...starting worker thread...");

      worker.start();
   
   }

   /**
    * Runs the traversal state machine until it reaches STOP, then cleans up and tells the remote peer the continuation
    * is finished.
    */
   public void run() {
      
      PeerConnector connector = peer.getPeerConnector();
      // The returned wrapper is the handle that removeListener needs after the loop; while it is
      // registered, a JoinEvent for the remote peer sets SUCCESS.
      IListener listener = peer.addListener(eventListener, JoinEvent.class);
     
      // Counts SWAP rounds across the whole run, so the cap of MAX_SWAP_ATTEMPTS is shared by
      // every return to SWAP.
      int swapCount = 0;
      
      while (state != STOP) {
         
         try {
            
            if (log.isLoggable(Level.FINER)) log.finer(this + "run(): swapCount=" + swapCount);
            
            switch(state) {
               
               case SUCCESS: {
                  log.fine(this + "TRAVERSED to " + remotePeer + ", STOP");
                  // Marks the remote peer connected before stopping, after which the loop exits.
                  remotePeer.setConnectStateConnected();
                  setState(STOP);
                  break;
               }
               
               case A_START: {
                  
                  log.fine(this + "START TRAVERSAL; RESET; REFLECT");
                  
                  // Each pass begins with no public locations and no listen, so samples from
                  // earlier reflections are not mixed in.
                  reset();
                  if (!reflect(connector)) {
                     log.warning(this + "Failed TO REFLECT in A_START, STOP");
                     setState(STOP);
                     break;
                  }
   
                  // While the bind location is still null, for example after reflect's retry path
                  // has reset it, nothing is sent and the loop repeats A_START until
                  // reflectRetryCount exceeds MAX_REFLECT_ATTEMPTS.
                  if (bindLocation != null) {
                     
                     log.fine(this + "LISTEN on " + addr(bindLocation));
                     
                     // Listening starts before the invite is sent, so an inbound connect prompted
                     // by the invite finds the listen already open.
                     connector.listen(bindLocation);
                     log.fine(this + "SEND INVITE, A_INV_SENT");
                     this.sendInvite();
                     setState(A_INV_SENT);
                  
                  } else if (reflectRetryCount > MAX_REFLECT_ATTEMPTS) {
                     log.warning(this + "CANNOT LISTEN in A_START! Reflect failed to determine bind location, STOP - "
                           + "reflectRetryCount=" + reflectRetryCount);
                     setState(STOP);
                  }
   
                  break;
                  
               }
               
               case A_INV_SENT: {
                  // True only if no setState arrived within T_LISTEN; the state check also covers
                  // a wake that left the state at A_INV_SENT. Another thread must move the state
                  // on for the traversal to continue.
                  if (waitTimeout(T_LISTEN) && state == A_INV_SENT) {
                     log.warning(this + "INVITE timeout, STOP");
                     setState(STOP);
                  }
                  break;
               }
               
               case A_INV_ACK: {
                  
                  log.fine(this + "INVITE ACK received");
   
                  // The listen is cancelled so that the same bind location can serve as the local
                  // address of the outbound connect below.
                  if (bindLocation != null) {
                     log.fine(this + "LISTEN cancelled on " + addr(bindLocation));
                     connector.cancelListen(bindLocation);
                  }
   
                  log.fine(this + "CONNECT to " + addr(remotePeer) + " binding on " + addr(bindLocation));
                  try {
                     connector.connect(remotePeer, bindLocation, T_CONNECT);
                  }
                  catch (PeerException e) {
                     log.log(Level.INFO, "PeerException attempting to connect in A_INV_ACK. " + this, e);
                  }
                  
                  // If no state change came within T_CONNECT and the remote is not connected, the
                  // direct attempt is abandoned: the connect is cancelled, the listen is reopened
                  // and a callback is sent so that the remote connects in instead.
                  if (waitTimeout(T_CONNECT) && !remotePeer.isConnected()) {
                     log.fine(this + "CONNECT *timeout* to " + addr(remotePeer) + "; LISTEN on " + addr(bindLocation)
                           + "; SEND CALLBACK, A_CB_SENT");
                     connector.cancelConnect(remotePeer);
                     connector.listen(bindLocation);
                     sendCallback();
                     setState(A_CB_SENT);
                  }
   
                  // Still being in A_INV_ACK means the wait timed out while the remote reports
                  // connected, with no JoinEvent to set SUCCESS; this case stops rather than
                  // looping.
                  if (state == A_INV_ACK) {
                     log.warning(this + "A_INV_ACK not set, STOP; " + remotePeer);
                     setState(STOP);
                  }
                  
                  break;
               
               }
               
   
               case A_CB_SENT: {
   
                  // Every outcome that leaves the state at A_CB_SENT ends in SWAP, whether or not
                  // the remote reports connected; only a state change from another thread, such as
                  // SUCCESS, avoids it.
                  if (waitTimeout(T_LISTEN) && !remotePeer.isConnected()) {
                     log.info(this + " CALLBACK timeout, SWAP");
                     setState(SWAP);
                  }
   
                  if (state == A_CB_SENT) {
                     log.fine(this + "A_CB_SENT, SWAP");
                     setState(SWAP);
                  }
   
                  break;
               }
   
               case P_START: {
                  
                  log.fine(this + "INVITE received; RESET; CONNECT to " + addr(remotePeer));
                  
                  // The passive side first tries a plain connect without a bind location, and
                  // reset drops any listen left from an earlier round.
                  reset();
                  try {
                     connector.connect(remotePeer, T_CONNECT);
                  }
                  catch (PeerException e) {
                     log.log(Level.INFO, "PeerException attempting to connect in P_START. " + this, e);
                  }
                  
                  // No state change within T_CONNECT means the plain connect got nowhere, so it is
                  // cancelled and the passive side moves to reflecting and inviting in P_INV_ACK.
                  if (waitTimeout(T_CONNECT) && state == P_START) {
                     log.fine(this + "CONNECT timeout, to " + addr(remotePeer) + ", P_INV_ACK");
                     connector.cancelConnect(remotePeer);
                     setState(P_INV_ACK);
                  }
                  
                  break;
                  
               }
               
               case P_INV_ACK: {
                  
                  log.fine(this + "REFLECT");
                  
                  // Unlike A_START, there is no reset before reflecting here; reflect's retry path
                  // resets on its own.
                  if (!reflect(connector)) {
                     log.warning(this + "Failed TO REFLECT in P_INV_ACK, STOP");
                     setState(STOP);
                     break;
                  }
                  
                  if (bindLocation != null) {
                     log.fine(this + "LISTEN on " + addr(bindLocation));
                     connector.listen(bindLocation);
                     log.fine(this + "SEND INVITE");
                     sendInvite();
                     // The wait happens inside this state, so the worker does not loop back to
                     // reflect; without a state change from another thread within T_LISTEN, the
                     // traversal stops.
                     if (waitTimeout(T_LISTEN) && state == P_INV_ACK) {
                        log.warning(this + "LISTEN timeout, STOP");
                        setState(STOP);
                     }
                  } 
                  
                  else if (reflectRetryCount > MAX_REFLECT_ATTEMPTS) {
                     log.warning(this + "CANNOT LISTEN in P_INV_ACK! Reflect failed to determine bind location, STOP - "
                           + "reflectRetryCount=" + reflectRetryCount);
                     setState(STOP);
                  }
                  
                  break;
               
               }
               
   
               case P_CB_ACK: {
                  
                  log.fine(this + "CALLBACK received");
   
                  // Mirrors A_INV_ACK on the passive side: the listen is dropped so the bind
                  // location can be the connect's local address, and a timeout without a state
                  // change goes to SWAP instead of sending another callback.
                  if (bindLocation != null) {
                     log.fine(this + "LISTEN cancelled on " + addr(bindLocation));
                     connector.cancelListen(bindLocation);
                  }
   
                  log.fine(this + "CONNECT to " + addr(remotePeer) + " binding on " + addr(bindLocation));
   
                  try {
                     connector.connect(remotePeer, bindLocation, T_CONNECT);
                  }
                  catch (PeerException e) {
                     log.log(Level.INFO, "PeerException attempting to connect in P_CB_ACK. " + this, e);
                  }
                  
                  if (waitTimeout(T_CONNECT) && state == P_CB_ACK) {
                     log.info(this + "CONNECT timeout to " + addr(remotePeer) + ", SWAP");
                     setState(SWAP);
                  }
   
                  break;
               }
   
               case SWAP: {
                  
                  // With the post-increment, the test sees 0, 1 and 2 for the three allowed
                  // rounds, and the fourth entry stops.
                  if (swapCount++ < MAX_SWAP_ATTEMPTS) {
                     
                     log.fine(this + "SWAP attempt " + swapCount);
                     
   
                     // Only the active side sends the swap message; both sides then wait T_SWAP
                     // for a state change from another thread, and stop if none comes.
                     if (role == A_ROLE) {
                        log.fine(this + "SENDING SWAP - swapCount=" + swapCount);
                        sendSwap();
                     }
   
                     if (waitTimeout(T_SWAP) && state == SWAP) {
                        log.warning(this + " SWAP attempt " + swapCount + " timeout, STOP");
                        setState(STOP);
                     }
   
                  } else {
                     log.fine(this + " MAX SWAP ATTEMPTS Exceeded, STOP");
                     setState(STOP);
                  }
   
                  break;
   
               }
               
            } // end switch(state)
         } // end try
         catch (Exception e) {
         
            // Every exception ends the traversal; the cause only sets the log level.
            // ConnectException and PeerUnavailableException are logged as INFO, and anything else
            // as a WARNING whose DebugException carries the remote peer, bind location and public
            // locations.
            Throwable cause = e.getCause(); 
            
            if (cause != null && cause instanceof ConnectException) {
               log.log(Level.INFO, "ConnectException, STOP " + e + " " + this + ", bindLocation="
                     + bindLocation, e);
            }
            else if (cause != null && cause instanceof PeerUnavailableException) {
               log.log(Level.INFO, "PeerUnavailableException, STOP " + e + " " + this + ", bindLocation="
                     + bindLocation, e);
            }
            else {
               String msg = "Unhandled Exception, STOP " + e + " " + this + ", bindLocation="
               + bindLocation;
               log.log(Level.WARNING, msg, new DebugException(msg, e, new Object[] { remotePeer, bindLocation,
                     publicLocations }));
            }
         
            setState(STOP);
         }

      } // end while state != STOP
      
      log.fine(this + " STOPPED");
      // Cleanup runs once the loop has seen STOP: the event wrapper is removed, any remaining
      // listen is cancelled, and the remote peer is told that this natId has finished.
      peer.removeListener(listener);

      if (bindLocation != null) {
         log.fine(this + "LISTEN cancelled " + bindLocation);
         connector.cancelListen(bindLocation);
      }
      
      remotePeer.finishContinuation(natId);
      
   }

   /**
    * Returns true after two successful reflections, and also after a retryable bind failure, so
    * the caller loops with bindLocation reset to null; it returns false only for other
    * PeerException causes. Exceptions that are not PeerException propagate to run.
    */
   private final boolean reflect(PeerConnector connector) {
      
      try {
         
         // reflect
         connector.reflect(this);
         
         // wait before the second reflect; the delay grows with each retry
         try {
            // The delay before the second reflection grows with the retry count: 250 ms at count 0
            // and 750 ms at count 2; an interrupt only cuts it short.
            Thread.sleep(250 * (1+reflectRetryCount));
         } catch (InterruptedException e) {
            // doesn't matter
         }
         
         // second reflect
         connector.reflect(this);
         return true;
      }
      catch (PeerException ex) {
         Throwable t = ex.getCause();
         
         boolean retry = false;
         // A BindException cause, or a SocketException whose message contains the address-in-use
         // text in any case, counts as a transient clash worth retrying.
         if (t instanceof BindException) {
            retry = true;
            log.fine(this + "Unable to bind public address, retrying - reflectRetryCount=" + reflectRetryCount);
         }
         else if (t instanceof SocketException) {
            SocketException se = (SocketException) t;
            String msg = se.getMessage();
            if (msg != null && msg.toLowerCase().indexOf(ADDRESS_IN_USE) > -1) {
               retry = true;
               log.fine(this + "Address already in use, retrying - " + "reflectRetryCount=" + reflectRetryCount);
            }
         }
         
         if (retry) {

            // for retry, we need to reset 
            reflectRetryCount++;
            reset();
            try {
               Thread.sleep(500);
            } catch (InterruptedException ie) {
               // no problem
            }
            return true;
         }
         
         log.log(Level.INFO, this + "Unable to connect to reflector - rendezvous=" + getRendezvousPeer(), t);
         return false;
      }
      
   }
   
   byte getOriginalRole() {
      return originalRole;
   }

   long getRemotePeerGuid() {
      return remotePeer.getGuid();
   }

   private final void sendInvite() throws PeerException {
      // Predicts the public location from the recorded reflections and sends it, with the local
      // guid, to the remote guid through the rendezvous peer. setRendezvousPeer must have been
      // called first; otherwise the NullPointerException ends the traversal in run.
      ILocation predictedLocation = predictLocation();
      log.fine(this + "Sending invite remote to connect on " + predictedLocation);
      NATInviteMessage msg = new NATInviteMessage(natId, remotePeer.getGuid(), new PeerLocation(peer.getGuid(),
            predictedLocation));
      rendezvousPeer.sendMessage(msg);
   }

   private final void sendCallback() throws PeerException {
      // Same as sendInvite but as a callback message, sent from A_INV_ACK after its connect wait
      // timed out.
      ILocation predictedLocation = predictLocation();
      log.fine(this + "Sending callback to remote to connect on " + predictedLocation);
      NATCallbackMessage msg = new NATCallbackMessage(natId, remotePeer.getGuid(), new PeerLocation(peer.getGuid(),
            predictedLocation));
      rendezvousPeer.sendMessage(msg);
   }

   private final void sendSwap() throws PeerException {
      // Carries only the two guids and no location; the active side sends it from SWAP.
      log.fine(this + "Sending swap to remote ");
      NATSwapMessage msg = new NATSwapMessage(natId, peer.getGuid(), remotePeer.getGuid());
      rendezvousPeer.sendMessage(msg);
   }

   /**
    * Returns true when no setState happened during the wait: the full time passed, or an interrupt
    * or spurious wake ended it without a change. Only changes made after the flag is cleared
    * count, so most callers also compare the state afterwards.
    */
   private final boolean waitTimeout(long waitTime) {
      synchronized (MONITOR) {
         stateSet = false;
         try {
            MONITOR.wait(waitTime);
         }
         catch (InterruptedException e) {
           log.fine(this + " woken up while waiting");
         }
         if (log.isLoggable(Level.FINER)) log.finer(this + "waitTimeout(): stateSet=" + stateSet);
         return !stateSet;
      }
   }

   public void setRendezvousPeer(RemotePeer rendezvousPeer) {
      this.rendezvousPeer = rendezvousPeer;
   }

   public String toString() {
      return asString + "[" + getRoleString(role) + "/" + getStateString(state) + "] ";
   }
   
   private String getRoleString(byte role) {
      return role == A_ROLE ? "active" : "passive";
   }
   
   private String getStateString(byte state) {
      switch(state) {
         case SUCCESS: return "SUCCESS";
         case STOP: return "STOP";
         case SWAP: return "SWAP";
         case A_START: return "A_START";
         case A_INV_SENT: return "A_INV_SENT";
         case A_INV_ACK: return "A_INV_ACK";
         case A_CB_SENT: return "A_CB_SENT";
         case P_START: return "P_START";
         case P_INV_ACK: return "P_INV_ACK";
         case P_CB_ACK: return "P_CB_ACK";
      }
      return "" + role;
   }
   
   // ****************************************************************************
   // Inner Classes
   // ****************************************************************************
   public final class EventListener extends PeerEventAdapter {

      public void handleEvent(JoinEvent event) {
         // Compares guids rather than objects, so a join for the remote peer's id sets SUCCESS and
         // wakes the worker; after STOP, setState ignores it.
         if (event.getTargetPeer().getGuid() == remotePeer.getGuid()) {
            log.fine(asString + "setting state to SUCCESS");
            setState(SUCCESS);
         }
      }

   } // end inner class EventListener

   /**
    * Null-safe formatters for log lines; a missing peer or location prints as null.
    */
   private static final String addr(RemotePeer remotePeer) {
      return remotePeer != null ? addr(remotePeer.getLocation()) : null;
   }
   
   private static final String addr(ILocation loc) {
      return loc != null ? loc.getFullAddress() : null;
   }

   /**
    * Delegates to UniqueId for a new continuation id.
    */
   static final long generateNatId() {
      return UniqueId.generateId();
   }

}
