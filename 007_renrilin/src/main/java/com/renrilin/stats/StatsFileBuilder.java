package com.renrilin.stats;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates records for job completion stats...
 * 
 */
public class StatsFileBuilder<T> {

	private static final Logger log = Logger.getLogger( StatsFileBuilder.class.getName() );
	/**
	 * Names have one-second resolution, so two builds of one job within the same second write the
	 * same file, and the later one overwrites the earlier.
	 */
	private static final DateFormat TS_FORMAT = new SimpleDateFormat( "yyyy-MM-dd_HHmmss" );
	public static final String STATUS_FILE_EXTENSION = ".stats";

	// Member variables
	private String rootDirName = SystemProperties.getOptional( "c42.batchjob.status.dir", "." );
	private File rootDir = null;
	private String dirName = null;
	private int historyDays = 30;
	private long lastCleanupDate = 0L;

	/**
	 * Default, existing usage is mostly from main admin server jobs. Stick it in current dir for now.
	 */
	public StatsFileBuilder() {
		this( "MiscellaneousStats" );
	}

	/**
	 * Pass in a directory name: stats files are written to under a specified root dir.
	 * @param dirName
	 */
	public StatsFileBuilder( String dirName ) {
		this.dirName = dirName;

		this.rootDir = new File( rootDirName );
	}

	/**
	 * Build a stats file with null content...this inditaces a 'success'
	 */
	public void build() {
		build( null );
	}

	/**
	 * Build a new file and write the stats into it. If it already exists it will be overwritten.
	 * The most common usage is to have a simple status that the job is complete...A LinkedHashMap
	 * of key values can be passed in to build more details like so:
	 * 
	 * <code>
	 * 		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
	 * 		map.put( "numThings", 66 );
	 * 		map.put( "numOtherThings", 2265 );
	 * 		map.put( "widgetCount", 15 );  
	 * 		builder.build( map );
	 * </code>
	 * 
	 * @param statsObject - an object which toString() would look nice in the file.
	 */
	public void build( T statsObject ) {
		if ( log.isLoggable( Level.FINEST ) ) {
			log.log( Level.FINEST, "Logging batch status for " + this.dirName + " to " + this.rootDir.getAbsolutePath() );
		}

		// Build the path of the status file inside the job dir
		String statusFileString = rootDirName.replaceFirst( "/$", "" ) + "/" + this.dirName + "/" + TS_FORMAT.format( Time.getNow() ) + StatsFileBuilder.STATUS_FILE_EXTENSION;

		File statusFile = new File( statusFileString );

		// Create the parent directory for this file if it doesn't exist
		FileUtility.ensurePath( statusFile );

		try {
			FileWriter writer = new FileWriter( statusFile );

			try {
				// Here you can do some formatting...standardize incoming messages to make things easier
				this.write( writer, statsObject );
			} finally {
				// flush and close the writer
				writer.close();
			}

			if ( log.isLoggable( Level.FINEST ) ) {
				log.log( Level.FINEST, "Batch status log saved to " + statusFile.getAbsolutePath() );
			}

			// We'll clean up every time the date changes...otherwise we'll be doing the same thing for each
			// of the last 30 days for every job completion we do.
			if ( Time.getToday().getTime() > this.lastCleanupDate ) {
				this.cleanupOldFiles( statusFile.getParentFile() );
			}
		} catch (Exception e) {
			log.log( Level.WARNING, this.dirName + " job completed successfully but was not able to create the status file: " + statusFile.getAbsolutePath(), e );
		}
	}

	/**
	 * Write the contents to the FileWriter...
	 * @param writer
	 * @param statsObject
	 */
	public void write( FileWriter writer, T statsObject ) throws IOException {
		if ( statsObject == null ) {
			// If they are build with an empty constrcutor then we trust that it's success
			writer.write( "success\n" );
		} else if ( statsObject != null ) {
			// This would mostlikey be providing a Map of some kind so we can lay it out nice if
			// we see a map, and fall back to toString() otherwise
			if ( statsObject instanceof java.util.Map ) {
				// One "key=value" line per entry in iteration order. A LinkedHashMap keeps
				// insertion order, e.g. "numThings=66" first.
				Map map = (Map) statsObject;

				Iterator iter = map.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					writer.write( String.valueOf( entry.getKey() ) );
					writer.write( "=" );
					writer.write( String.valueOf( entry.getValue() ) );
					writer.write( "\n" );
				}

			} else {
				writer.write( statsObject.toString() );
			}
		}

	}

	/**
	 * History of files kept.
	 * 
	 * @return number of days
	 */
	public int getHistoryDays() {
		return this.historyDays;
	}

	/**
	 * Zero or negative values are ignored, keeping the previous value (30 by default).
	 */
	public void setHistoryDays( int historyDays ) {
		if ( historyDays > 0 ) {
			this.historyDays = historyDays;
		}
	}

	public String getRootDirName() {
		return rootDirName;
	}

	public void setRootDirName( String rootDirName ) {
		this.rootDirName = rootDirName;
		// rootDir is rebuilt here so that the file path and the cleanup directory follow the same
		// root.
		this.rootDir = new File( this.rootDirName );
	}

	/**
	 * Cleanup previous dir of files.
	 * 
	 * @param dir
	 */
	private void cleanupOldFiles( File dir ) {
		// Set before listing, so a failure below is not retried until Time.getToday() changes.
		this.lastCleanupDate = Time.getToday().getTime();

		FileFilter oldFileFilter = new OldFileFilter( this.getHistoryDays() );
		int deleteCount = 0;

		// listFiles checks only entries directly inside dir. It returns null if dir is missing or
		// unreadable, which throws here and is caught in build.
		for (File f : dir.listFiles( oldFileFilter )) {
			if ( f.delete() ) {
				deleteCount++;
				log.log( Level.FINER, "Removed " + f.getAbsolutePath() );

			} else {
				log.log( Level.WARNING, "Not able to delete this old status file: " + f.getAbsolutePath() );
			}

		}
		log.log( Level.INFO, "Removed " + deleteCount + " old status files for " + this.dirName );

	}

	/**
	 * If the file is modified older < specified days, then return true....
	 */
	private static class OldFileFilter implements FileFilter {
		private long cutoff;

		public OldFileFilter( int daysOld ) {
			// one day in milliseconds
			this.cutoff = Time.getToday().getTime() - ( 86400000L * daysOld );
		}

		public boolean accept( File file ) {
			if ( false == file.getName().endsWith( STATUS_FILE_EXTENSION ) ) {
				return false;
			}

			// Strictly older than the cutoff; files without the ".stats" suffix are never deleted.
			return file.lastModified() < this.cutoff;
		}
	}

	/**
	 * Writes real files under the configured root and a fixed absolute path.
	 */
	public static void main( String[] args ) throws Exception {
		// simple test
		{
			StatsFileBuilder<Object> builder = new StatsFileBuilder<Object>( "MyBatchJob" );
			builder.build();
		}

		{
			StatsFileBuilder builder = new StatsFileBuilder( "AnotherBatchJob" );

			// override default
			builder.setRootDirName( "/Users/sampleuser/Stats" );

			// Using default
			Map<String, Integer> map = new LinkedHashMap<String, Integer>();
			map.put( "numThings", 66 );
			map.put( "numOtherThings", 2265 );
			map.put( "widgetCount", 15 );

			builder.build( map );

			// sleep longer than 1 second so the dates are different
			Thread.sleep( 2000 );

			map.put( "someStatistic", 9999999 );

			builder.build( map );

		}
	}

}
