package com.jaldalor.cpuinformation.utils.deviceinfoutils;

public class JVMInfoUtil {

    public static String getJVMJavaVM() {
        String name = System.getProperty("java.vm.name");
        String version = System.getProperty("java.vm.version");
        if (name == null) {
            return AndroidInfoUtil.unknown();
        }
        return version != null ? name + " " + version : name;
    }

}
