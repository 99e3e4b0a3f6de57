/*
 * Measures JVM CPU and memory use for the push server monitor. CpuUsage turns the change in
 * process CPU time between calls into a percentage, and OperatingSystemMXBeanImpl supplies that
 * CPU time from the Sun or IBM extension of the platform OS bean. The startMonitor daemon thread
 * feeds CPU and memory samples every 3000 ms into two AverageStatus objects, which getServerHealth
 * combines into a band. The static helpers read Runtime, system properties and the runtime bean
 * directly.
 */
package com.telvetia.pushserver.core.monitor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class SystemMonitor {
	/**
	 * Used only by getCpuUsagePercent. The background thread keeps its own CpuUsage, so direct
	 * calls do not move its baseline.
	 */
	private CpuUsage cpuUsage = new CpuUsage();
	private AverageStatus cpuAverageStatus = new AverageStatus(30 * 1000, 30 * 60 * 1000);
	private AverageStatus memAverageStatus = new AverageStatus(30 * 1000, 30 * 60 * 1000);

	/**
	 * Must stay above the two fields below, because their initializers use server. The proxy
	 * lookup can throw IOException, which is why the constructor declares it.
	 */
	private MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();
	private OperatingSystemMXBean operatingSystemMXBean = getOperatingSystemMXBean();
	private OperatingSystemMXBeanImpl operatingSystemMXBeanImpl = new OperatingSystemMXBeanImpl();

	public SystemMonitor() throws IOException {
	}

	private synchronized OperatingSystemMXBean getOperatingSystemMXBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(server,
				"java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
	}

	public void startMonitor() {
		Thread t = new Thread(new Runnable() {
			private CpuUsage cpuUsage = new CpuUsage();

			@Override
			public void run() {
				// Runs for the life of the JVM. An interrupt is printed and the loop continues.
				while (true) {
					try {
						updateCpuUsage();
						updateMemUsage();
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			private void updateCpuUsage() {
				float cpuUsagePercent = cpuUsage.getCpuUsagePercent();
				// Skips the -1 returned while no baseline exists yet. Samples are truncated to
				// int, so 37.9 counts as 37.
				if (cpuUsagePercent > -1.0f) {
					cpuAverageStatus.addSample((int) cpuUsagePercent);
				}
			}

			private void updateMemUsage() {
				memAverageStatus.addSample((int) SystemMonitor.getMemoryUsagePercent());
			}

		});
		t.setName("SystemMonitor.startMonitor");
		t.setDaemon(true);
		t.start();
	}

	public double getAvgCpuUsagePercent() {
		return cpuAverageStatus.getAverage();
	}

	public double getAvgMemUsagePercent() {
		return memAverageStatus.getAverage();
	}

	public String getServerHealth() {
		double avgCpuUsage = getAvgCpuUsagePercent();
		double avgMemUsage = getAvgMemUsagePercent();
		// For example, CPU 85 and memory 65 average 75, which gives "20". An average of 70 or
		// below, or anything above 100, gives "10".
		double avgUsage = (avgCpuUsage + avgMemUsage) / 2;
		if (avgUsage > 70 && avgUsage <= 80) {
			return String.valueOf(20);
		} else if (avgUsage > 80 && avgUsage <= 90) {
			return String.valueOf(30);
		} else if (avgUsage > 90 && avgUsage <= 100) {
			return String.valueOf(40);
		} else {
			return String.valueOf(10);
		}

	}

	private class CpuUsage {
		private long lastUptime;
		private long lastProcessCpuTime;
		private float lastCpuUsagePercent = -1f;

		public float getCpuUsagePercent() {
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			int nProcessors = operatingSystemMXBean.getAvailableProcessors();
			long uptime = runtimeMXBean.getUptime();
			long processCpuTime = operatingSystemMXBeanImpl.getProcessCpuTime();
			float cpuUsage = -1f;
			// The first call only records a baseline and returns -1. Within 3000 ms of the
			// baseline the previous result is returned and the baseline is kept, so every measured
			// interval is at least 3000 ms long.
			if (lastUptime > 0 && (uptime > lastUptime)) {
				long elapsedCpuTime = processCpuTime - lastProcessCpuTime;
				long elapsedTime = uptime - lastUptime;
				if (elapsedTime < 3000) {
					return lastCpuUsagePercent;
				}

				// CPU time in ns divided by (elapsed ms × 10,000 × processors) yields a percentage
				// of all cores. For example, 3,000,000,000 ns over 6000 ms on 2 processors is 3e9
				// / 1.2e8 = 25. The result is capped at 99.
				cpuUsage = Math.min(99f, elapsedCpuTime / (elapsedTime * 10000f * nProcessors));
			}
			lastUptime = uptime;
			lastProcessCpuTime = processCpuTime;
			// Keeps two decimals, and -1 survives the rounding unchanged.
			lastCpuUsagePercent = Math.round(cpuUsage * 100) / 100f;
			return lastCpuUsagePercent;
		}
	}

	public float getCpuUsagePercent() {
		return cpuUsage.getCpuUsagePercent();
	}

	public static float getMemoryUsagePercent() {
		Runtime r = Runtime.getRuntime();
		long total = r.totalMemory();
		long free = r.freeMemory();
		// For example, a total of 512 MB with 128 MB free gives 0.75; times 10000 that is 7500,
		// and divided by 100 it gives 75.0.
		return Math.round((float) ((double) (total - free) / total) * 10000f) / 100f;

	}

	private class OperatingSystemMXBeanImpl {
		OperatingSystemMXBeanImpl() {
			initialize();
		}

		/**
		 * These null initializers run before the constructor body, so initialize() assigns the
		 * fields afterwards and its results stand.
		 */
		private com.sun.management.OperatingSystemMXBean sunOperatingSystemMXBean = null;
		private com.ibm.lang.management.OperatingSystemMXBean ibmOperatingSystemMXBean = null;

		private synchronized void initialize() {
			try {
				ObjectName objectName = new ObjectName("java.lang:type=OperatingSystem");
				if (server.isInstanceOf(objectName, "com.sun.management.OperatingSystemMXBean")) {
					sunOperatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(server, "java.lang:type=OperatingSystem",
							com.sun.management.OperatingSystemMXBean.class);
				} else if (server.isInstanceOf(objectName, "com.ibm.lang.management.OperatingSystemMXBean")) {
					ibmOperatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(server, "java.lang:type=OperatingSystem",
							com.ibm.lang.management.OperatingSystemMXBean.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public long getProcessCpuTime() {
			if (sunOperatingSystemMXBean != null) {
				return sunOperatingSystemMXBean.getProcessCpuTime();
			} else if (ibmOperatingSystemMXBean != null) {
				return ibmOperatingSystemMXBean.getProcessCpuTime();
			} else {
				// With neither extension available, CPU time is -1 on every call, so the
				// difference is 0 and usage reads 0.
				return -1;
			}
		}
	}

	public static String getUptime() {
		long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
		int SECOND = 1000;
		int MINUTE = 60 * SECOND;
		int HOUR = 60 * MINUTE;
		int DAY = 24 * HOUR;
		StringBuffer text = new StringBuffer();
		// Days are taken out first, then only the largest remaining unit is shown. For example,
		// 90,061,000 ms gives "1 days 1 hours ". Under one second the result is empty.
		if (uptime > DAY) {
			text.append(uptime / DAY).append(" days ");
			uptime %= DAY;
		}
		if (uptime > HOUR) {
			text.append(uptime / HOUR).append(" hours ");
		} else if (uptime > MINUTE) {
			text.append(uptime / MINUTE).append(" minutes ");
		} else if (uptime > SECOND) {
			text.append(uptime / SECOND).append(" seconds ");
		}

		return text.toString();
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.runtime.version");
	}

	public static String getArch() {
		return System.getProperty("os.arch");
	}

	public static String getAvailableProcessors() {
		return String.valueOf(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
	}

	public static String getJVMMemory() {
		Runtime r = Runtime.getRuntime();
		long max = r.maxMemory();
		long total = r.totalMemory();
		long free = r.freeMemory();
		return "Max : " + max / 1024 + "K" + ", Total : " + total / 1024 + "K" + ", Free : " + free / 1024 + "K";
	}

	@Deprecated
	public static double getMemoryUsage() {
		Runtime r = Runtime.getRuntime();
		long total = r.totalMemory();
		long free = r.freeMemory();
		// Returns a fraction rather than a percentage: for example, 0.7512 becomes 0.75.
		return Math.round(((double) total - free) / total * 100) / 100.0;

	}

	@Deprecated
	public double getAvgCpuUsage() {
		return cpuAverageStatus.getAverage();
	}

	@Deprecated
	public double getAvgMemUsage() {
		return memAverageStatus.getAverage();
	}

	public static long getTotalMemory() {
		Runtime r = Runtime.getRuntime();
		return r.totalMemory();

	}

	public static long getFreeMemory() {
		Runtime r = Runtime.getRuntime();
		return r.freeMemory();

	}

}
