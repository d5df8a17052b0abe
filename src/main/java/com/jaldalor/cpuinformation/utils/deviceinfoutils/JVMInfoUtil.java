/*
 * Joins the virtual machine's name and version system properties with a space.
 */
package com.jaldalor.cpuinformation.utils.deviceinfoutils;

public class JVMInfoUtil {

    public static String getJVMJavaVM() {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version");
    }

}
