/*
 * Collects CPU load data either by parsing /proc/stat into StatFile snapshots of cumulative
 * per-CPU time counters and system counters, or by running an executable shipped in the app assets
 * and parsing its "CPU ..." and "Avg ..." output lines. Per-core utilization comes from comparing
 * two snapshots: calculateUtilization turns the change in idle, user, nice and system ticks into a
 * busy percentage, optionally averages it with the previous value, and clamps it to 0..100.
 * prepBinary must run before parseBinary, because it sets mAppContext and copies the ABI-specific
 * executable into the app files directory. Cpu and StatFile are inner classes, so the static
 * parsers create a temporary CPUInfo to construct them.
 */
package com.jaldalor.cpuinformation.utils.cpuutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.CpuUsageInfo;
import android.util.Log;

import com.jaldalor.cpuinformation.utils.Utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CPUInfo {
	/**
	 * Token indexes into a split "cpu" line of /proc/stat; index 0 holds the line's name, so the
	 * counters start at 1.
	 */
	public static final int CPU_USER = 1;
	public static final int CPU_NICE = 2;
	public static final int CPU_SYSTEM = 3;
	public static final int CPU_IDLE = 4;
	public static final int CPU_IOWAIT = 5;
	public static final int CPU_IRQ = 6;
	public static final int CPU_SOFTIRQS = 7;
	
	public static final String TAG = "CPUInfo";

	/**
	 * Used both as the asset file name under the ABI directory and as the name of the copied
	 * executable in the files directory; it is static and mutable, so every instance shares it.
	 */
	public static String mBinaryName = "cpu_info";
	/**
	 * Set only by prepBinary; parseBinary and copyBinary dereference it, so prepBinary has to be
	 * called first.
	 */
	public Context mAppContext = null;

	/**
	 * Cumulative tick counters for one CPU line, plus a percentage that stays 0 until StatFile
	 * compares this snapshot with an earlier one.
	 */
	public class Cpu {
        public String name;
        public long cpu_user;
        public long cpu_niced;
        public long cpu_system;
        public long cpu_idle;
        public long cpu_iowait;
        public long cpu_irq;
        public long cpu_softirqs;
        public float cpu_utilization;

        public Cpu(String name, long user, long nice, long system, long idle, long iowait, long irq, long softirqs){
        	this.name = name;
        	cpu_user = user;
        	cpu_niced = nice;
        	cpu_system = system;
        	cpu_idle = idle;
        	cpu_iowait = iowait;
        	cpu_irq = irq;
        	cpu_softirqs = softirqs;
        	cpu_utilization = 0.0f;
        }

        /**
         * Copies the computed utilization along with the counters.
         */
        public Cpu(Cpu other) {
            name = other.name;
            cpu_user = other.cpu_user;
            cpu_niced = other.cpu_niced;
            cpu_system = other.cpu_system;
            cpu_idle = other.cpu_idle;
            cpu_iowait = other.cpu_iowait;
            cpu_irq = other.cpu_irq;
            cpu_softirqs = other.cpu_softirqs;
            cpu_utilization = other.cpu_utilization;
        }

        public long getCpuIdle() {
			return cpu_idle;
		}
		public long getCpuIowait() {
			return cpu_iowait;
		}
		public long getCpuIrq() {
			return cpu_irq;
		}
		public long getCpuNiced() {
			return cpu_niced;
		}
		public long getCpuSoftirqs() {
			return cpu_softirqs;
		}
		public long getCpuSystem() {
			return cpu_system;
		}
		public long getCpuUser() {
			return cpu_user;
		}
		public String getName() {
			return name;
		}
		public float getUtilization(){
			return cpu_utilization;
		}
		
		/**
		 * Idle share of all seven counters since they began counting; for example, idle 800 out of
		 * a total of 1000 gives 80.0. If every counter is zero, the floating-point division yields
		 * NaN rather than throwing.
		 */
		public double getAverageIdlePercentage() {
            return 100.0 * cpu_idle /
                    (cpu_user + cpu_niced + cpu_system + cpu_idle + cpu_iowait + cpu_irq + cpu_softirqs);
        }

        @Override
        public String toString() {
            String representation = "";

            representation += "Name: " + name + " ";
            representation += "CPU User: " + cpu_user + " ";
            representation += "CPUNiced: " + cpu_niced + " ";
            representation += "CPUSystem: " + cpu_system + " ";
            representation += "CPUIdle: " + cpu_idle + " ";
            representation += "CPUIOWait: " + cpu_iowait + " ";
            representation += "CPUIRQ: " + cpu_irq + " ";
            representation += "CPUSoftIRQ: " + cpu_softirqs + " ";

            return representation;
        }
    }
	/**
	 * One snapshot: CPU entries in the order they were read, the interrupt and softirq count
	 * lists, and scalar counters. mLoads is filled only from the executable's "Avg" lines.
	 */
	public class StatFile {

        public String mLoads;
        public List<Cpu> cpus;
        public List<Long> interruptions;
        public List<Long> softirq;
        public long ctxt;
        public Date btime;
        public long processes;
        public long procs_running;
        public long procs_blocked;

        public List<Cpu> getCpus() {
            return cpus;
        }

        public List<Long> getInterruptions() {
            return interruptions;
        }

        public String getLoads() {
            return mLoads;
        }

        public long getCtxt() {
            return ctxt;
        }

        public Date getBtime() {
            return btime;
        }

        public long getProcesses() {
            return processes;
        }

        public long getProcs_running() {
            return procs_running;
        }

        public long getProcs_blocked() {
            return procs_blocked;
        }

        public List<Long> getSoftirq() {
            return softirq;
        }

        public StatFile() {
            mLoads = "";
            cpus = new ArrayList<>();
            interruptions = new ArrayList<>();
            ctxt = 0;
            // Defaults to the current time until a btime line is parsed.
            btime = new Date();
            processes = 0;
            procs_running = 0;
            procs_blocked = 0;
            softirq = new ArrayList<>();
        }

        public void setCpus(List<Cpu> cpus) {
            this.cpus = cpus;
        }

        public void setInterruptions(List<Long> interruptions) {
            this.interruptions = interruptions;
        }

        public void setLoads(String loads) {
            this.mLoads = loads;
        }

        public void setCtxt(long ctxt) {
            this.ctxt = ctxt;
        }

        public void setBtime(Date btime) {
            this.btime = btime;
        }

        public void setProcesses(long processes) {
            this.processes = processes;
        }

        public void setProcs_running(long procs_running) {
            this.procs_running = procs_running;
        }

        public void setProcs_blocked(long procs_blocked) {
            this.procs_blocked = procs_blocked;
        }

        public void setSoftirq(List<Long> softirq) {
            this.softirq = softirq;
        }

        /**
         * Needs both snapshots to hold the same CPUs in the same order; otherwise it returns and
         * leaves every utilization untouched.
         */
        public void calculateUtilization(StatFile previous, boolean smoothTransition) {
            //both files should have the same number of cores
            if(previous.getCpus().size() != cpus.size()) {
                return;
            }

            for(int i = 0; i < cpus.size(); i ++) {
                Cpu prev = previous.getCpus().get(i);
                Cpu curr = cpus.get(i);

                // Only idle, user, nice and system enter the total, so iowait, irq and softirq
                // ticks are ignored. For example, a previous sum of 1000 with idle 700 and a
                // current sum of 1200 with idle 850 give total 200, working 200 - 150 = 50, and
                // utilization 25%.
                long totalTime = (curr.cpu_idle + curr.cpu_user + curr.cpu_niced + curr.cpu_system) -
                        (prev.cpu_idle + prev.cpu_user + prev.cpu_niced + prev.cpu_system);
                long workingTime = totalTime - (curr.cpu_idle - prev.cpu_idle);

                //no idle data yet, or no elapsed time to divide by
                if(curr.cpu_idle == 0) {
                    curr.cpu_utilization = 0;
                } else if(totalTime <= 0) {
                    // A zero or negative tick delta is reported as 100 rather than used as a
                    // divisor.
                    curr.cpu_utilization = 100;
                } else {
                    curr.cpu_utilization = ((float) workingTime / totalTime) * 100.0f;
                    if(smoothTransition) {
                        // prev.cpu_utilization is itself already smoothed, so this acts as a
                        // running average with weight one half; for example, 25 now and 75 before
                        // gives 50.
                        curr.cpu_utilization = (curr.cpu_utilization + prev.cpu_utilization) / 2.0f;
                    }
                    // A negative idle delta makes workingTime exceed totalTime, which can push the
                    // result past 100; that case is clamped here.
                    if(curr.cpu_utilization < 0) {
                        curr.cpu_utilization = 0;
                    } else if(curr.cpu_utilization > 100) {
                        curr.cpu_utilization = 100;
                    }
                }
            }
        }

        /**
         * Builds entries named cpu0, cpu1, and so on, putting the active time in the user counter
         * and the remaining time in the idle counter, then reuses the tick-delta calculation.
         * Entries are appended to any already in cpus, and the delegate does nothing if the
         * resulting count differs from previous.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public void calculateUtilization(StatFile previous, CpuUsageInfo[] cpuUsage, boolean smoothTransition) {
            CpuUsageInfo info = null;
            long workingTime = 0;

            for(int i = 0; i < cpuUsage.length; i ++) {
                info = cpuUsage[i];

                workingTime = info.getActive();
                // For example, a total of 1000 with 300 active gives an idle value of 700.
                long idleTime = info.getTotal() - workingTime;
                String name = "cpu" + i;
                Cpu core = new Cpu(name, workingTime, 0, 0, idleTime, 0, 0, 0);
                cpus.add(core);
            }
            //here we have the prev and current data in memory for all cores
            this.calculateUtilization(previous, smoothTransition);
        }

        /**
         * For snapshots whose percentages are already set, such as those from parseBinary: no tick
         * deltas are taken, only the optional averaging with previous and the clamping.
         */
        public void calculateUtilization2(StatFile previous, boolean smoothTransition) {
            //both files should have the same number of cores
            if(previous.getCpus().size() != cpus.size()) {
                return;
            }

            for(int i = 0; i < cpus.size(); i ++) {
                Cpu prev = previous.getCpus().get(i);
                Cpu curr = cpus.get(i);

                if(smoothTransition) {
                    curr.cpu_utilization = (curr.cpu_utilization + prev.cpu_utilization) / 2.0f;
                }
                if(curr.cpu_utilization < 0) {
                    curr.cpu_utilization = 0;
                } else if(curr.cpu_utilization > 100) {
                    curr.cpu_utilization = 100;
                }
            }
        }
    }

	/**
	 * Returns true only when /proc/stat opens and its first line is non-empty; an open or read
	 * IOException gives false.
	 */
	public static boolean canReadData(){
		boolean retVal = false;
		try {
			RandomAccessFile raf = new RandomAccessFile("/proc/stat", "r");
			try {
				String line = raf.readLine();
				retVal = !line.isEmpty();
			} catch (IOException e){}
			finally {
				try {
					raf.close();
				} catch (IOException e) {}
			}
		} catch (FileNotFoundException e) {}
		return retVal;
    }

	/**
	 * Expects a name at index 0 and seven numeric counters at indexes 1-7; any further tokens are
	 * ignored. Too few tokens or a non-numeric value throws, and nothing here catches it.
	 */
	public static Cpu parseCpuTokens(String[] cpuTokens) {
	    long 
	    cpuUserTime, cpuNiceTime, cpuSystemTime, cpuIdleTime, cpuIowaitTime,
        cpuIRQTime, cpuSoftIrqTime;

	    cpuUserTime = Long.parseLong(cpuTokens[CPU_USER]);
        cpuNiceTime = Long.parseLong(cpuTokens[CPU_NICE]);
        cpuSystemTime = Long.parseLong(cpuTokens[CPU_SYSTEM]);
        cpuIdleTime = Long.parseLong(cpuTokens[CPU_IDLE]);
        cpuIowaitTime = Long.parseLong(cpuTokens[CPU_IOWAIT]);
        cpuIRQTime = Long.parseLong(cpuTokens[CPU_IRQ]);
        cpuSoftIrqTime = Long.parseLong(cpuTokens[CPU_SOFTIRQS]);

        // Cpu is an inner class, so it needs a temporary CPUInfo as its enclosing instance.
        return new CPUInfo().new Cpu(cpuTokens[0], cpuUserTime, cpuNiceTime, cpuSystemTime, cpuIdleTime,
                cpuIowaitTime, cpuIRQTime, cpuSoftIrqTime);
    }

	//parse /proc/stat into a new StatFile
	public static StatFile parseStatsFile(){
        RandomAccessFile currentFile;

        StatFile currentStatFile = new CPUInfo().new StatFile();
		try {
            currentFile = new RandomAccessFile("/proc/stat", "r");

            try {
                //parse it
                while(true){
                    String line = currentFile.readLine();

                    if (line == null) { throw new EOFException("File end reached"); }

                    // The aggregate "cpu" line has two spaces after its name; collapsing them
                    // keeps that line's counters at indexes 1-7, the same as for the "cpuN" lines.
                    String[] tokens = line.replace("  ", " ").split(" ");

                    // Matches both the aggregate "cpu" line and the per-core "cpuN" lines, so the
                    // list holds the aggregate plus every core, in file order.
                    if(tokens[0].startsWith("cpu")){
                        Cpu cpuTemp = parseCpuTokens(tokens);
                        currentStatFile.getCpus().add(cpuTemp);
                    }else if(tokens[0].startsWith("intr")){
                        // Every value after the label is stored, in order.
                        for(int i = 1;i<tokens.length;i++){
                            currentStatFile.getInterruptions().add(Long.parseLong(tokens[i]));
                        }
                    }else if(tokens[0].startsWith("ctxt")){
                        currentStatFile.setCtxt(Long.parseLong(tokens[1]));
                    }else if(tokens[0].startsWith("btime")){
                        // The file gives seconds, while Date expects milliseconds; for example,
                        // 1000 s becomes 1,000,000 ms.
                        currentStatFile.setBtime(new Date(Long.parseLong(tokens[1]) * 1000 /*milis*/));
                    }else if(tokens[0].startsWith("processes")){
                        currentStatFile.setProcesses(Long.parseLong(tokens[1]));
                    }else if(tokens[0].startsWith("procs_running")){
                        currentStatFile.setProcs_running(Long.parseLong(tokens[1]));
                    }else if(tokens[0].startsWith("procs_blocked")){
                        currentStatFile.setProcs_blocked(Long.parseLong(tokens[1]));
                    }else if(tokens[0].startsWith("softirq")){
                        for(int i = 1;i<tokens.length;i++){
                            currentStatFile.getSoftirq().add(Long.parseLong(tokens[i]));
                        }
                    }
                }
            } catch (EOFException e) {
                //happens when we reach the end of the file!
            } catch (IOException e) {
                // Any other read error ends parsing but keeps what was collected so far.
                e.printStackTrace();
            } finally {
                try {
                    currentFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If /proc/stat is missing, the StatFile comes back with its defaults and empty lists.
		return currentStatFile;
	}

	/**
	 * Runs the copied executable and splits each output line on ':'. A "CPU " line becomes a Cpu
	 * entry whose percentage is the text after the colon, and an "Avg " line is added to the loads
	 * text. IO or interrupt failures are logged, and whatever has been collected is returned.
	 */
	public StatFile parseBinary() {
	    StatFile sf = new StatFile();

        BufferedReader reader;
        String cpu_name = null, analytics = "";

        String exec_name = mAppContext.getFilesDir() + File.separator + mBinaryName;
        Process proc = null;
        float utilization = 0.0f;

        try {
            proc = Runtime.getRuntime().exec(exec_name);
            InputStream procOut = proc.getInputStream();


                reader = new BufferedReader(new InputStreamReader(procOut));

                // A zero-utilization aggregate entry is placed first, ahead of the per-core
                // entries. Its idle counter is 1, not 0.
                Cpu totalCpu = new CPUInfo().new Cpu("CPU", 0, 0, 0, 1, 0, 0, 0);
                totalCpu.cpu_utilization = utilization;
                sf.getCpus().add(totalCpu);

                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line == null || line.isEmpty()) {
                        continue;
                    }

                    String[] tokens = line.split(":");
                    // For example, "CPU 2: 37.5" gives the name "CPU 2" and 37.5;
                    // Double.parseDouble trims the space after the colon. An unparseable value
                    // still adds the core, with utilization 0.
                    if (tokens[0].startsWith("CPU ")) {
                        cpu_name = tokens[0];
                        Cpu cpu = new CPUInfo().new Cpu(cpu_name, 0, 0, 0, 1, 0, 0, 0);
                        try {
                            utilization = (float) Double.parseDouble(tokens[1]);
                            cpu.cpu_utilization = utilization;
                        } catch (NumberFormatException e) {
                        }
                        sf.getCpus().add(cpu);
                    } else if (tokens[0].startsWith("Avg ")) {
                        // For example, "Avg 1m: 0.5" appends " 0.5 Avg 1m" and a newline; loads is
                        // replaced only if at least one such line appeared.
                        analytics += tokens[1] + " " + tokens[0] + "\n";
                    }
                }

                if(!analytics.isEmpty()){
                    sf.setLoads(analytics);
                }

            // Waits for the process to exit only after its output has been read to the end.
            proc.waitFor();
        }  catch (IOException e) {
            Log.i("EXEC1", "exec of " + exec_name + " failed IO with " + e.getMessage());
        } catch (InterruptedException e) {
            Log.i("EXEC1", "exec of " + exec_name + " failed IE with " + e.getMessage());
        }

	    return sf;
    }

	/**
	 * Returns early if a file at the ABI-relative asset path under the files directory exists and
	 * is executable; otherwise it copies the binary from the assets.
	 */
	public void prepBinary(Context ctx)
	{
		mAppContext = ctx;

		String binName = findBinary();

		File f = new File(mAppContext.getFilesDir() + File.separator + binName);
		if (f.exists() && f.canExecute())
			return;

		copyBinary(binName);
	}

    /**
     * Streams the asset in 4 KB chunks to mBinaryName directly under the files directory, then
     * marks that file executable. An IOException is logged and skips the chmod step.
     */
    private void copyBinary(String binName)
    {
        AssetManager assetManager = mAppContext.getAssets();
        File fp = mAppContext.getFilesDir();
        FileOutputStream out;
        InputStream in = null;

        try {
            in= assetManager.open(binName);
            out = new FileOutputStream(new File(fp, mBinaryName));

            byte[] b = new byte[4096];
            int length;
            while((length = in.read(b))!=-1)
            {
                out.write(b,0,length);
            }
            out.flush();

            Utils.close(in);
            Utils.close(out);

            File binaryFile = new File(mAppContext.getFilesDir() + "/" + mBinaryName);
            binaryFile.setExecutable(true);
        } catch  (IOException e) {
            Log.i("EXEC1", "copy of " + binName + " failed with " + e.getMessage());
        }
        return;
    }

	/**
	 * Picks the asset subdirectory from the primary ABI. "x86_64" is tested before "x86" because
	 * it contains that string. ABIs that match nothing, such as arm64-v8a, fall back to
	 * armeabi-v7a.
	 */
	private String findBinary()
	{
		String abi;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SUPPORTED_ABIS exists from Lollipop onward and lists the preferred ABI first.
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }

		String dir = "armeabi-v7a";
        if (abi.contains(dir) == false) {
            if (abi.contains("x86_64")) {
                dir = "x86_64";
            } else if (abi.contains("x86")) {
                dir = "x86";
            } else if (abi.contains("armeabi")) {
                dir = "armeabi";
            }
        }

		// For example, "x86/cpu_info".
		return dir + "/" + mBinaryName;
	}
}
