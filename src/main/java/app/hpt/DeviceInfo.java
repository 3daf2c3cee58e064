/*
 * Estimates hardware properties and a likely release year for the device. Its sources are Build,
 * Runtime, ActivityManager, Java system properties and procfs/sysfs text files read through
 * AppUtils.readTextFile. Memory size, core count, architecture and maximum CPU frequency are each
 * turned into a year range via AppUtils.yearRange. getReleaseYear scores those ranges over
 * 2008–2021 and picks a single year. Readers mostly catch their own exceptions and fall back to 0,
 * -1 or null, and the range (0,0) means no hint, since it overlaps no scored year.
 */
package app.hpt;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

public class DeviceInfo {
	/**
	 * Returns 64 when the platform lists any 64-bit ABI. Below Lollipop the list is never read, so
	 * those devices report 32.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getBitness() {
		//get 32 or 64-bit
		String[] ABIs = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ABIs = Build.SUPPORTED_64_BIT_ABIS;
		}
		if (ABIs != null && ABIs.length > 0) {
			return 64;
		}
		return 32;
	}
	/**
	 * Combines getArch with the maximum frequency in MHz, testing thresholds from highest down.
	 * For example, ARMv8 at 2000 MHz gives 2015–2016. Only the normalized names ARMv8 and ARMv7
	 * match, so any other architecture, or a frequency of 0, gives (0,0).
	 */
	public static int[] getReleaseYears() {
		String arch = getArch();
		int freq = getMaxCpuFreq();
		if (arch != null) {
			if (arch.compareToIgnoreCase("ARMv8") == 0) {
				if (freq >= 2500) return AppUtils.yearRange(2018, 2021);
				if (freq >= 2200) return AppUtils.yearRange(2017, 2021);
				if (freq >= 1900) return AppUtils.yearRange(2015, 2016);
				if (freq > 0) return AppUtils.yearRange(2014, 2015);
			} else if (arch.compareToIgnoreCase("ARMv7") == 0) {
				if (freq >= 2050) return AppUtils.yearRange(2014, 2014);
				if (freq >= 1850) return AppUtils.yearRange(2013, 2014);
				if (freq >= 1550) return AppUtils.yearRange(2012, 2013);
				if (freq >= 1350) return AppUtils.yearRange(2011, 2012);
				if (freq >= 1050) return AppUtils.yearRange(2009, 2011);
				if (freq > 0) return AppUtils.yearRange(2008, 2010);
			}
		}
		return AppUtils.yearRange(0, 0);
	}
	/**
	 * Returns the larger of the runtime processor count and the sysfs "present" range. A range
	 * "0-7" splits into "0" and "7", giving 7+1=8, while a lone "0" gives 1. The sysfs file is
	 * read only below API 17 or when useSys is true. On a parse error cores2 stays 1.
	 */
	public static int getCoreCount(boolean useSys) {
		//get number of processor cores, returning the biggest
		int cores = Runtime.getRuntime().availableProcessors();
		//sysfs "present" holds the range of present CPUs, e.g. "0-3"
		int cores2 = 1;
		if (Build.VERSION.SDK_INT < 17 || useSys) {
			String sysfsStr = AppUtils.readTextFile(new File("/sys/devices/system/cpu/present"));
			if (sysfsStr != null) {
				sysfsStr = sysfsStr.trim();
				try {
					String[] sysfsList = sysfsStr.split("-");
					if (sysfsList.length > 1) cores2 = Integer.parseInt(sysfsList[1]) + 1;
					else cores2 = 1;
				} catch(Exception e) {
					e.printStackTrace();
				}
				if (cores2 >= cores) cores = cores2;
			}
		}
		return cores;
	}
	/**
	 * Maps the sysfs-aware core count to a year range. For example, 6 or 7 cores give 2013–2015,
	 * and 0 cores give (0,0).
	 */
	public static int[] getCoreYears() {
		int cores = getCoreCount(true);
		if (cores >= 8) return AppUtils.yearRange(2013, 2021);
		if (cores >= 6) return AppUtils.yearRange(2013, 2015);
		if (cores >= 4) return AppUtils.yearRange(2012, 2014);
		if (cores >= 2) return AppUtils.yearRange(2011, 2012);
		if (cores >= 1) return AppUtils.yearRange(2008, 2010);
		return AppUtils.yearRange(0, 0);
	}
	/**
	 * The text is split on both colons and newlines, so tokens alternate between label and value.
	 * The token after the first label containing "Hardware" is returned. Any exception, such as a
	 * failed read, gives null.
	 */
	public static String getHardwareName() {
		/*
		 * processor	: 7
		 * model name	: AArch64 Processor rev 14 (aarch64)
		 * processor	: 8
		 * model name	: Qualcomm Technologies, Inc Kona V2.1
		 * processor	: 11
		 * model name	: Qualcomm Technologies, Inc Kona V2.1
		 * Hardware	: Qualcomm Technologies, Inc KONA
		 * Revision	: 0000
		 * Serial		: 0000000000000000
		 * */
		try {
			String cpu = AppUtils.readTextFile(new File("/proc/cpuinfo"));
			String[] cpuList = cpu.split(":|\\n");
			for (int a = 0; a + 1 < cpuList.length; a++) {
				String code = cpuList[a];
				String value = cpuList[a + 1];
				if (code.contains("Hardware")) {
					if (value != null) return value.trim();
				}
			}

			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static int getMaxCpuFreq() {
		return getCpuMaxFreq(-1);
	}
	/**
	 * A negative core scans cores 0 through getCoreCount(true)-1 and keeps the highest value. The
	 * files hold kHz, so "2841600" becomes 2841 MHz. Unreadable or unparsable cores are skipped,
	 * so the result is 0 when none could be read.
	 */
	public static int getCpuMaxFreq(int core) {
		//get cpuinfo_max_freq
		int first = 0;
		int last = 0;
		if (core >= 0) {
			first = core;
			last = core;
		} else {
			first = 0;
			last = getCoreCount(true) - 1;
		}
		int maxFreq = 0;
		for (int a = first; a <= last; a++) {
			try {
				String path = "/sys/devices/system/cpu/cpu";
				path += "%d" + "/cpufreq/cpuinfo_max_freq";
				// Locale.US keeps the core number formatted with ASCII digits in the path.
				path = String.format(Locale.US, path, a);
				String freqTxt = AppUtils.readTextFile(new File(path));
				if (freqTxt == null) continue;
				freqTxt = freqTxt.trim();
				int freq = (int)(Double.parseDouble(freqTxt) / 1000);
				if (freq > maxFreq) maxFreq = freq;
			} catch(Exception e) {
			}
		}
		return maxFreq;
	}
	/**
	 * Prefers the os.arch property. If that is missing or empty, it takes the first word of the
	 * /proc/cpuinfo "Processor" value, so "ARMv7 Processor rev 10 (v7l)" becomes "ARMv7". Only
	 * armv7l and armv8l are then normalized; other strings pass through unchanged, and the result
	 * may be null.
	 */
	public static String getArch() {
		String cpuArch = null;
		try {
			cpuArch = System.getProperty("os.arch");
			if (cpuArch != null) cpuArch = cpuArch.trim();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (cpuArch == null || cpuArch.length() < 1) {
			try {
				String cpu = AppUtils.readTextFile(new File("/proc/cpuinfo"));
				/*
				 * processor	: 0
BogoMIPS	: 38.40
Features	: fp asimd evtstrm aes pmull sha1 sha2 crc32 cpuid
CPU implementer	: 0x41
CPU architecture: 8
CPU variant	: 0x0
CPU part	: 0xd03
CPU revision	: 4

processor	: 1
BogoMIPS	: 38.40
Features	: fp asimd evtstrm aes pmull sha1 sha2 crc32 cpuid
CPU implementer	: 0x41
CPU architecture: 8
CPU variant	: 0x0
CPU part	: 0xd03
CPU revision	: 4
				 * */
				String[] cpuList = cpu.split(":|\\n");
				for (int a = 0; a + 1 < cpuList.length; a++) {
					String code = cpuList[a].trim();
					String value = cpuList[a + 1];
					// This is an exact, case-sensitive match on the trimmed label, so lowercase
					// per-core "processor" lines are skipped.
					if (code.compareTo("Processor") == 0) {
						if (value != null) {
							value = value.trim();
							int space = value.indexOf(' ');
							if (space > 0) {
								value = value.substring(0, space).trim();
							}
							cpuArch = value;
							break;
						}
					}
				}

				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if (cpuArch != null) {
			if (cpuArch.compareToIgnoreCase("armv7l") == 0) cpuArch = "ARMv7";
			else if (cpuArch.compareToIgnoreCase("armv8l") == 0) cpuArch = "ARMv8";
		}
		return cpuArch;
	}
	public static int[] getArchYears() {
		//guess year of hardware from CPU architecture
		String cpuArch = getArch();
		if (cpuArch.compareToIgnoreCase("ARMv8") == 0) {
			return AppUtils.yearRange(2015, 2021);
		} else if (cpuArch.compareToIgnoreCase("ARMv7") == 0) {
			return AppUtils.yearRange(2008, 2014);
		}
		return AppUtils.yearRange(0, 0);
	}
	/**
	 * Each year from 2008 to 2021 (index a is year 2008+a) scores 15 if it is inside the memory
	 * range, 10 for architecture, 10 for frequency and 5 for cores. Suppose memory gives
	 * 2015–2018, cores 2013–2021, arch 2015–2021 and frequency 2015–2016. Then 2015 and 2016 both
	 * score 40, and the later year wins.
	 */
	public static int getReleaseYear(Context cx) {
		int years[] = new int[14]; //years 2008 to 2021
		
		//initialize array
		for (int a = 0; a < years.length; a++) years[a] = 0;
		
		//get hints from all spec
		int mem[] = getMemoryYears(cx);
		int cpu[] = getCoreYears();
		int arch[] = getArchYears();
		int release[] = getReleaseYears();

		for (int a = 0; a < years.length; a++) {
			int year = a + 2008;
			int likes = 0;
			
			if (year >= mem[0] && year <= mem[1]) likes += 15;
			if (year >= cpu[0] && year <= cpu[1]) likes += 5;
			if (year >= arch[0] && year <= arch[1]) likes += 10;
			if (year >= release[0] && year <= release[1]) likes += 10;
			
			years[a] += likes;
		}
		
		//get year with highest like score
		int bestYear = 0;
		int bestLikes = 0;
		
		for (int a = 0; a < years.length; a++) {
			int likes = years[a];
			int year = a + 2008;
			// Using >= makes ties go to the later year. The likes > 0 test leaves 0 as the result
			// when no hint overlaps any year.
			if (likes > 0 && likes >= bestLikes) {
				bestLikes = likes;
				bestYear = year;
			}
		}
		
		return bestYear;
	}
	/**
	 * Returns bytes. It prefers ActivityManager.MemoryInfo.totalMem on API 16 and later. Otherwise
	 * it falls back to the MemTotal line of /proc/meminfo, which is in kB. It returns -1 on an
	 * exception and 0 if MemTotal is not found.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getTotalMemory(Context cx) {
		//get memory from device
		long totalMem = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && cx != null) {
			ActivityManager am = (ActivityManager)cx.getSystemService(
					android.app.Activity.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);
				totalMem = info.totalMem;
				if (totalMem > 0) return totalMem;
			}
		}
		
		//should only be called if totalMem not retrieved above
		try {
			String mem = AppUtils.readTextFile(new File("/proc/meminfo"));
			String[] memList = mem.split(":|\\n");
			for (int a = 0; a + 1 < memList.length; a++) {
				String code = memList[a];
				String value = memList[a + 1];
				if (code.contains("MemTotal")) {
					if (value != null) {
						value = value.trim();
						long amt = 0;
						//value contains "[number]  KB"
						//get just number, then remove space
						int space = value.indexOf(' ');
						if (space > 0) {
							value = value.substring(0, space);
							value = value.trim();
						}
						amt = (int)Double.parseDouble(value);
						// Converts kB to bytes; "3809724 kB" becomes 3809724*1024.
						amt *= 1024;
						return amt;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			//if error
			return -1;
		}

		return totalMem;
	}
	public static int[] getMemoryYears(Context cx) {
		// Memory is converted to whole MB, and a -1 error result truncates to 0, giving (0,0). For
		// example, 3809724 kB is about 3720 MB, which is above 3*1024, so the range is 2015–2018.
		int memMB = (int)(getTotalMemory(cx) / (1024 * 1024));
		if (memMB > 11 * 1024) {
			//release 2019 or later
			return AppUtils.yearRange(2019, 2021);
		} else if (memMB > 7 * 1024) {
			//release 2020 or later
			return AppUtils.yearRange(2020, 2021);
		} else if (memMB > 5 * 1024) {
			//release 2019
			return AppUtils.yearRange(2019, 2019);
		}  else if (memMB > 3 * 1024) {
			return AppUtils.yearRange(2015, 2018);
		} else if (memMB > 2 * 1024) {
			return AppUtils.yearRange(2014, 2016);
		} else if (memMB > 3 * 512) {
			return AppUtils.yearRange(2012, 2015);
		} else if (memMB > 1 * 1024) {
			return AppUtils.yearRange(2012, 2013);
		} else if (memMB > 512) {
			return AppUtils.yearRange(2011, 2012);
		} else if (memMB > 256) {
			return AppUtils.yearRange(2010, 2011);
		} else if (memMB > 0) {
			return AppUtils.yearRange(2008, 2009);
		}
		return AppUtils.yearRange(0, 0);
	}
	/**
	 * Joins the soc0 vendor, machine and hw_platform values with single spaces, skipping any that
	 * are missing or empty. It returns null when all three are absent.
	 */
	public static String getSocName() {
		String name = "";
		String vendor = AppUtils.readTextFile(new File("/sys/devices/soc0/vendor"));
		if (vendor != null && vendor.length() > 0) {
			name += vendor.trim();
		}
		String model = AppUtils.readTextFile(new File("/sys/devices/soc0/machine"));
		if (model != null && model.length() > 0) {
			if (name.length() > 0) name += " ";
			name += model.trim();
		}
		String platform = AppUtils.readTextFile(new File("/sys/devices/soc0/hw_platform"));
		if (platform != null && platform.length() > 0) {
			if (name.length() > 0) name += " ";
			name += platform.trim();
		}
		if (name.length() == 0) return null;
		return name;
	}
}
