/*
 * Keeps the latest available-memory, total-CPU and timestamp figures from the Windows typeperf
 * tool. A single instance, made in the static initializer, starts the tool and two LineReader
 * threads; the stdout handler feeds parseStats and the stderr handler feeds parseError. parseStats
 * splits each data row into three quoted fields and stores the parsed values through updateStats,
 * where the getters read them. Any stderr line, any parse failure and JVM shutdown all end in
 * stopProcess, which the running flag limits to one effective call per start.
 */
package com.galvitix.electroserver.monitoring;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WindowsDataEngine {
	
	/**
	 * Parses the first CSV field of each data row; it is static and is used from the stdout reader
	 * thread.
	 */
	private static SimpleDateFormat dateParser = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );	
	private static WindowsDataEngine instance = null;
	
	/**
	 * Set only after both reader threads are started, and cleared by stopProcess; parseStats skips
	 * rows while it is false.
	 */
	private boolean running = false;
	
	static {
		instance = new WindowsDataEngine();
	}
	
	private long memory;
	private double cpu;
	private Date date;
	
	private Process process = null;
	
	/**
	 * Counts stdout lines since the last startProcess, which resets it to 0.
	 */
	private int readCount = 0;
	
	private WindowsDataEngine() {
	}
	
	public void startProcess() {
		try {
			Runtime runtime = Runtime.getRuntime();
			// The hook runs stopProcess when the JVM exits, so the child process does not outlive
			// the server.
			WindowsShutdownHook hook = new WindowsShutdownHook(this);
			runtime.addShutdownHook(hook);
			readCount = 0;
			process = runtime.exec(new String[]{"typeperf", "\"\\Memory\\Available bytes\"", "\"\\processor(_total)\\% processor time\""});
			InputStream inputStream = process.getInputStream();
			InputStream errorStream = process.getErrorStream();
			ILineReadHandler inputLineHandler = new InputLineHandler(this);
			ILineReadHandler errorLineHandler = new ErrorLineHandler(this);
			LineReader inputLineReader = new LineReader(inputStream, inputLineHandler);
			LineReader errorLineReader = new LineReader(errorStream, errorLineHandler);
			inputLineReader.start();
			errorLineReader.start();
			// A line read before this assignment is counted but not parsed, because running is
			// still false.
			running = true;
		} catch( Exception exception ) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * running is cleared before destroy, so a second call, from the hook or from an error, does
	 * nothing.
	 */
	public void stopProcess() {
		try {
			if(running) {
				running = false;
				System.err.println("called stop process");
				process.destroy();				
			}
		} catch( Exception exception ) {
			exception.printStackTrace();
		}
	}
	
	public void parseStats( String line ) {
		try {
			readCount++;
			// the first lines of typeperf output are not data rows
			if( readCount>=3 && running ) {
				String[] lineParts = line.split(",");
				String timeString = stripQuotes(lineParts[0]);
				String memoryString = stripQuotes(lineParts[1]);
				String cpuString = stripQuotes(lineParts[2]);
				
				Date newDate = dateParser.parse(timeString);
				long newMemory = ( long )Double.parseDouble(memoryString);
				double newCpu = Double.parseDouble(cpuString);

				updateStats(newDate, newMemory, newCpu);
			}
		} catch( Exception exception ) {
			exception.printStackTrace();
			stopProcess();
		}
	}
	
	public void updateStats( Date date, long memory, double cpu ) {
		setDate(date);
		setMemory(memory);
		setCpu(cpu);
	}
	
	/**
	 * Any stderr output is treated as fatal and stops the process.
	 */
	public void parseError( String line ) {
		System.err.println("error = " + line);
		if( running ) {
			stopProcess();
		}
	}
	
	/**
	 * Drops the quote at each end, e.g. "\"12\"" becomes "12".
	 */
	private static String stripQuotes( String dataIn ) {
		// Needs at least two characters; a shorter string throws, which parseStats catches.
		return dataIn.substring(1, dataIn.length()-1);
	}
		
	/**
	 * Forwards each stderr line to the engine's parseError.
	 */
	class ErrorLineHandler implements ILineReadHandler {
		
		private WindowsDataEngine engine = null;
		
		public ErrorLineHandler( WindowsDataEngine engine ) {
			this.engine = engine;
		}
		
		public void processLine(String line) {
			engine.parseError(line);
		}
	}
	
	class InputLineHandler implements ILineReadHandler {

		private WindowsDataEngine engine = null;
		
		public InputLineHandler( WindowsDataEngine engine ) {
			this.engine = engine;
		}
		
		public void processLine(String line) {
			engine.parseStats(line);
		}
	}
	
	public static WindowsDataEngine getInstance() {
		return instance;
	}
	
	public long getMemory() {
		return memory;
	}
	public void setMemory(long memory) {
		this.memory = memory;
	}
	public double getCpu() {
		return cpu;
	}
	public void setCpu(double cpu) {
		this.cpu = cpu;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Registered as a JVM shutdown hook by startProcess.
	 */
	static class WindowsShutdownHook extends Thread {
		
		private WindowsDataEngine engine;
		
		public WindowsShutdownHook( WindowsDataEngine engine ) {
			this.engine = engine;
		}
		
		public void run() {
			engine.stopProcess();
		}
	}
}
