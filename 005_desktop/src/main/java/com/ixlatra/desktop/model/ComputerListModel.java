/*
 * Keeps the current computers as ComputerModel wrappers keyed by guid and answers queries over
 * them. setComputers receives the whole list each time and reuses the model of any guid already
 * present. It routes the self and cpc computers into two fixed models. It then calls notifyUpdate
 * on each model whose properties changed, and on the list itself when anything changed. The latest
 * instance built is returned by getInstance.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Store the computer models for reference.
 */
public class ComputerListModel extends Model {
	private static final Logger log = Logger.getLogger(ComputerListModel.class.getName());

	/**
	 * Fixed model that receives whichever computer is flagged isSelf, so references to it stay
	 * valid across setComputers calls.
	 */
	private final ComputerModel myComputer;
	private final ComputerModel cpc;
	/**
	 * Single calls on this map are atomic, but iterating values() needs the map's own lock, which
	 * each loop here takes.
	 */
	private final Map<Long, ComputerModel> computers;
	private static ComputerListModel self;

	public static ComputerListModel getInstance() {
		assert self != null : "Unable to get ComputerListModel, instance not created yet.";
		return self;
	}

	public ComputerListModel() {
		this.myComputer = new ComputerModel();
		this.cpc = new ComputerModel();
		this.computers = Collections.synchronizedMap(new HashMap<Long, ComputerModel>());
		self = this;
	}

	public boolean isConnected() {
		synchronized (this.computers) {
			for (ComputerModel cm : this.computers.values()) {
				if (cm.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	public ComputerModel getMyComputer() {
		return this.myComputer;
	}

	public ComputerModel getCpc() {
		return this.cpc;
	}

	public List<ComputerModel> getComputerModelsClone() {
		List<ComputerModel> computerList = null;
		synchronized (this.computers) {
			// Copies under the lock and sorts outside it, by ComputerModel.compareTo: self first,
			// then targets, then cpc, then by name.
			computerList = new ArrayList<ComputerModel>(this.computers.values());
		}
		Collections.sort(computerList);
		return computerList;
	}

	private boolean isChanging(Computer... computerArray) {
		List<ComputerModel> current = getComputerModelsClone();

		// Example: two stored computers and a call with three gives 2 != 3, so the list is
		// rebuilt; a null entry in the array also forces a rebuild.
		if (current.size() != computerArray.length) {
			return true;
		}

		for (Computer c : computerArray) {
			if (c == null || !this.computers.containsKey(c.getGuid())) {
				return true;
			}
		}

		return false;
	}

	public void setComputers(Computer... computers) {
		boolean listChanging = isChanging(computers);
		List<ComputerModel> notifyTheseComputers = new ArrayList<ComputerModel>();

		if (listChanging) {
			// The old models are kept aside so a surviving guid keeps its ComputerModel, while any
			// guid not passed in drops out of the map.
			Map<Long, ComputerModel> existingComputers = new HashMap<Long, ComputerModel>();
			synchronized (this.computers) {
				existingComputers.putAll(this.computers);
				this.computers.clear();
				log.config("ComputerListModel:");
				for (Computer computer : computers) {
					if (computer == null) {
						continue;
					}
					log.config("  " + computer);
					ComputerModel model = existingComputers.get(computer.getGuid());
					// setup special computers
					if (computer.isSelf()) {
						model = this.myComputer;
					}
					else if (computer.isCpc()) {
						model = this.cpc;
					}
					else if (model == null) {
						model = new ComputerModel();
					}
					Computer oldComputer = model.getComputerObject();
					model.setComputer(computer);
					this.computers.put(computer.getGuid(), model);
					// notify that we changed
					if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
						notifyTheseComputers.add(model);
					}
				}
			}
		}
		else {
			for (Computer computer : computers) {
				if (computer == null) {
					continue;
				}
				ComputerModel model = this.computers.get(computer.getGuid());
				Computer oldComputer = model.getComputerObject();
				model.setComputer(computer);
				// notify that we changed
				if (oldComputer == null || !oldComputer.toProperty().equals(computer.toProperty())) {
					notifyTheseComputers.add(model);
				}
			}
		}
		// Holds once any call has included the self computer, since myComputer is never emptied
		// here.
		assert !this.myComputer.isEmpty() : "We were not given my computer.";
		// send out notifications
		for (ComputerModel cm : notifyTheseComputers) {
			cm.notifyUpdate();
		}

		// notify UI
		if (listChanging || !notifyTheseComputers.isEmpty()) {
			notifyUpdate();
		}
	}

	public ComputerModel getComputer(long guid) {
		return this.computers.get(guid);
	}

	public Collection<Long> getRestorableComputers(int userId) {
		Set<Long> result = new HashSet<Long>();
		synchronized (this.computers) {
			for (ComputerModel cm : this.computers.values()) {
				// Restorable means owned by the user and having at least one target recorded via
				// ComputerModel.addUsage.
				if (cm.getUserId() == userId && !cm.getRestoreTargets().isEmpty()) {
					result.add(cm.getGuid());
				}
			}
		}
		return result;
	}

	public Collection<Long> getRestoreLocations(long sourceComputerGuid) {
		// The guid must be in the list, since the result of getComputer is used without a null
		// check.
		ComputerModel c = getComputer(sourceComputerGuid);
		return c.getRestoreTargets();
	}

	public int size() {
		return this.computers.size();
	}

	public void clearUsages() {
		synchronized (this.computers) {
			for (ComputerModel computer : this.computers.values()) {
				if (computer != null) {
					computer.clearUsages();
				}
			}
		}
	}

	public boolean isEmpty() {
		return this.computers.isEmpty();
	}

	public int getTargetComputerCount() {
		int count = 0;
		synchronized (this.computers) {
			for (ComputerModel cm : this.computers.values()) {
				if (cm.isTarget()) {
					count++;
				}
			}
		}
		return count;
	}

	public List<ComputerModel> getUserComputers(int userId) {
		List<ComputerModel> userComputers = new ArrayList<ComputerModel>();
		synchronized (this.computers) {
			for (ComputerModel cm : this.computers.values()) {
				if (cm.getUserId() == userId) {
					userComputers.add(cm);
				}
			}
		}
		return userComputers;
	}

}
