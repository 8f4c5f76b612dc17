package com.renrilin.os.mac.spotlight;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a single MDQueryRef created through the Spotlight singleton. Callers stop it with
 * stopQuery when done.
 */
public class SpotlightQuery {

	private static final Logger log = Logger.getLogger(SpotlightQuery.class.getName());
	private Spotlight spotlight;
	private Spotlight.MDQueryRef mdQueryRef;

	/**
	 * Creates a new SpotlightQuery with the given query string.
	 * 
	 * @throws Exception if the query could not be created
	 */
	public SpotlightQuery(String queryString) throws Exception {
		// Any Throwable, including an Error, is logged and rethrown as a checked Exception with
		// the original as its cause.
		try {
			spotlight = Spotlight.getInstance();
			mdQueryRef = spotlight.createQuery(queryString);
		} catch (Throwable e) {
			log.log(Level.WARNING, "Failed to create a SpotlightQuery! " + e, e);
			throw new Exception(e);
		}
	}

	/**
	 * Restricts the query to the given paths.
	 */
	public void setSearchScope(String[] pathsWithinScope) {
		spotlight.setSearchScope(mdQueryRef, pathsWithinScope);
	}

	/**
	 * Runs the query.
	 * 
	 * @param wantsLiveUpdates true if MDQuery should constantly run, sending notifications whenever new results are found
	 * @return True if query was able to run, false otherwise.
	 */
	public boolean executeQuery(boolean wantsLiveUpdates) {
		return spotlight.executeQuery(mdQueryRef, wantsLiveUpdates);
	}

	/**
	 * Runs without live updates and then collects paths right away. The boolean that executeQuery
	 * returns is discarded.
	 */
	public List<String> executeQueryWithResults() {
		spotlight.executeQuery(mdQueryRef, false);
		return getAllFilePathsFromResults();
	}

	/**
	 * Stops the query from running.
	 */
	public void stopQuery() {
		spotlight.stopQuery(mdQueryRef);
	}

	/**
	 * Disables updates for this query.
	 */
	public void disableUpdates() {
		spotlight.disableUpdates(mdQueryRef);
	}

	/**
	 * Enables updates to the query.
	 */
	public void enableUpdates() {
		spotlight.enableUpdates(mdQueryRef);
	}

	/**
	 * Whether result gathering is complete
	 * 
	 * @return true if the file system has finished gathering the query
	 */
	public boolean isGatheringComplete() {
		return spotlight.isGatheringComplete(mdQueryRef);
	}

	/**
	 * Gets the number of results that this query returned
	 * 
	 * @return The number of results that this query returned
	 */
	public int getResultCount() {
		return spotlight.getResultCount(mdQueryRef);
	}

	/**
	 * Gets the result at the given index
	 */
	public Spotlight.MDItemRef getResultAtIndex(int index) {
		return spotlight.getResultAtIndex(mdQueryRef, index);
	}

	/**
	 * Retrieve the full paths of the results
	 * 
	 * @return Returns a list of string representations of the MDItemRef's full path.
	 */
	public List<String> getAllFilePathsFromResults() {
		return spotlight.getAllFilePathsFromResults(mdQueryRef);
	}
}
