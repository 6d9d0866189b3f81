package cpu;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the cpuN entries of /sys/devices/system/cpu, one per core.
 */
public class CpuFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.getName().matches("cpu[0-9]+");
    }
}
