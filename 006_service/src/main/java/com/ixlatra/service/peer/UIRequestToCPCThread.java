/*
 * Carries one UI request to the CPC on its own thread and always answers the UI, either with the
 * CPC result or with an error. run() connects, sends cpcRequest with this object as the reply
 * target, then waits up to 30 seconds on waitCondition. Replies reach the receiveMessage
 * overloads, which copy result data or error codes into uiResponse and then set replied and
 * signal. The replied flag, guarded by waitForCpcLock, covers a reply that arrives before run()
 * starts waiting, and run() always sends uiResponse to the UI in its finally block.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {
    private final static Logger log = Logger.getLogger(UIRequestToCPCThread.class.getName());
    /**
     * Upper bound on the wait for a reply; after it the UI gets error 3001 with the CPC address.
     */
    private final static long WAIT_FOR_CPC = 30 * 1000; // 30 seconds

    private final LorbeTecService app;
    private final CPCRequestMessage cpcRequest;
    private final RequestMessage uiRequest;
    private final AbstractServiceResponseMessage uiResponse;
    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();
    private boolean replied; // guarded by waitForCpcLock

    public UIRequestToCPCThread(LorbeTecService app, CPCRequestMessage cpcRequest, RequestMessage uiRequest, AbstractServiceResponseMessage uiResponse) {
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    @Override
    public void run() {
        try {
            log.finer("CONNECT to CPC");
            RemotePeer cpc = app.getPeer().connectCPC(true);

            if (cpc == null) {
                log.finer("Unable to connect to CPC.");
                // Returning here still passes through the finally block, so the UI receives this
                // error in its response.
                uiResponse.addError(3001, app.getCPC().getFullAddress());
                return;
            }

            log.finer("SEND " + cpcRequest);
            boolean sent = app.getPeer().sendRequest(cpc, cpcRequest, this);

            if (!sent) {
                log.finer("Unable to send, probably not connected to CPC.");
                uiResponse.addError(3001, app.getCPC().getFullAddress());
                return;
            }

            log.finer("WAIT for CPC response.");
            boolean signaled = false;
            try {
                waitForCpcLock.lockInterruptibly();
                // Checking replied first matters because a signal sent before await starts would
                // be lost and the thread would wait the full 30 seconds. await returns false on
                // timeout, which leaves signaled false.
                signaled = replied || waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // fall-through
            } finally {
                // An interrupt leaves signaled false, so it is reported like a timeout. The unlock
                // is guarded because lockInterruptibly can throw before the lock is taken.
                if (waitForCpcLock.isHeldByCurrentThread()) {
                    waitForCpcLock.unlock();
                }
            }

            if (signaled) {
                return;
            }

            log.finer("No CPC response, done waiting for response.");
            uiResponse.addError(3001, app.getCPC().getFullAddress());

        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);
            // Any unexpected failure is logged and mapped to error 3002, and the finally block
            // still sends the response.
            uiResponse.addError(3002);
        } finally {
            log.finer("SEND UI response - " + uiResponse);
            // Runs on every path, including the early returns, so each run answers the UI request
            // once.
            app.getUI().sendResponse(uiRequest, uiResponse);
            UIController.logUserActionResponse(uiResponse);
        }
    }

    /**
     * Common completion step that the typed overloads below call after their own handling. On
     * failure it copies each CPC error code into uiResponse, then sets replied and wakes run().
     */
    public void receiveMessage(CPCResponseMessage cpcResponse) {
        log.finer("RECEIVE - " + cpcResponse);

        if (!cpcResponse.isSuccess()) {
            // The set is raw, so each element is cast to Integer, and a non-Integer entry would
            // throw ClassCastException.
            Set errors = cpcResponse.errorSet();
            Iterator iter = errors.iterator();
            while (iter.hasNext()) {
                Integer e = (Integer) iter.next();
                this.uiResponse.addError(e.intValue());
            }
        }

        try {
            waitForCpcLock.lockInterruptibly();
            // Setting replied under the lock lets run() see this reply even if it has not yet
            // reached await.
            replied = true;
            waitCondition.signalAll();
        } catch (InterruptedException e) {
            return; // fall-through, the wait will still time out
        } finally {
            if (waitForCpcLock.isHeldByCurrentThread()) {
                waitForCpcLock.unlock();
            }
        }
    }

    public void receiveMessage(CPCPasswordSaltResponseMessage msg) {
        if (msg.isSuccess()) {
            // The cast requires that the caller paired this CPC request with a
            // PasswordSaltResponseMessage as uiResponse; otherwise it throws ClassCastException.
            PasswordSaltResponseMessage myResponse = (PasswordSaltResponseMessage) uiResponse;
            myResponse.setPasswordSalt(msg.getUsername(), msg.getPasswordSalt(), msg.isLdap());
        }
        this.receiveMessage((CPCResponseMessage) msg);
    }
    
    public void receiveMessage(CPCWebLoginKeyResponseMessage msg) {
        if (msg.isSuccess()) {
            WebLoginKeyResponseMessage myResponse = (WebLoginKeyResponseMessage) uiResponse;
            myResponse.setKey(msg.getKey());
        }
        this.receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(CPCSaveChildComputerResponseMessage msg) {
        // The same CPC reply type serves two UI actions, so the type of the original UI request
        // decides how it is handled.
        if (uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        } else if (uiRequest instanceof AttachArchiveRequestMessage) {
            assert (cpcRequest instanceof CPCSaveChildComputerMessage);
            CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
            finishImport(msg, lCpcRequest.getChildGuid());
            this.receiveMessage((CPCResponseMessage) msg);
        }

    }

    /*
     * Need to cleanup after failures creating and attaching drives.
     */

    private void handleCreateDrive(CPCSaveChildComputerResponseMessage msg) {
        assert uiRequest instanceof CreateFolderArchiveRequestMessage;
        CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) uiResponse;
        CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;

        // On success the UI is sent a config response, the config is stored to the CPC, and the
        // child GUID from the request goes into the UI response. On failure the ComputerConfig
        // found under that GUID is removed from the config.
        if (msg.isSuccess()) {
            app.getUI().sendConfigResponse(null);
            app.getPeer().sendCPCStoreConfig();
            uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
        } else {
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(lCpcRequest.getChildGuid());
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
        this.receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(CPCEstablishNetworkResponseMessage msg) {
        assert (uiRequest instanceof AttachArchiveRequestMessage);
        assert (cpcRequest instanceof CPCEstablishNetworkRequestMessage);
        CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) cpcRequest;
        // For attach through network establishment, the GUID used for cleanup is the request's
        // source GUID rather than a child GUID.
        finishImport(msg, lCpcRequest.getSrcGuid());
        this.receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Shared by both attach paths; it handles success and failure like drive creation but sets no
     * GUID on the response.
     */
    private void finishImport(CPCResponseMessage msg, long guid) {
        if (msg.isSuccess()) {
            app.getUI().sendConfigResponse(null);
            app.getPeer().sendCPCStoreConfig();
        } else {
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }
}
