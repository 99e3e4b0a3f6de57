// Stand-in for the IBM JDK's com.ibm.lang.management.OperatingSystemMXBean, for compiling only:
// other JDKs lack the type, and there the code uses com.sun.management instead.
package com.ibm.lang.management;

/**
 * Declares only getProcessCpuTime, while the IBM JDK interface of this name declares many more
 * methods.
 */
public interface OperatingSystemMXBean extends java.lang.management.OperatingSystemMXBean {

	long getProcessCpuTime();
}
