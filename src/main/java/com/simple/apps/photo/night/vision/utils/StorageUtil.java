/*
 * Collects candidate storage root paths. getStorageDirectories(Context) merges environment
 * variables, the platform's external-files directories and a fixed list of likely mount paths into
 * a set of strings. The no-argument overload instead runs the mount command and keeps mount points
 * from lines that look like vold-managed FAT, NTFS or ext filesystems mounted read-write.
 * getExternalSdCard returns the first entry under /storage that the platform reports as removable.
 * Results are sets, so duplicates collapse and order is not kept.
 */
package com.simple.apps.photo.night.vision.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtil {

    /**
     * Used to split a path on "/" so its last segment can be checked for a numeric user id.
     */
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * Return all available storage volumes (removable and non removable)
     * @param context
     * @return String[]
     */
	public static String[] getStorageDirectories(Context context) {
		// Final set of paths
		final Set<String> availableDirectoriesSet = new HashSet<>();
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		final String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");

        // Without EMULATED_STORAGE_TARGET, the roots are found from the platform, EXTERNAL_STORAGE
        // or the fixed candidate list.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            //検出できないから直接調べる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // For Android versions >= M: Get external files dir's root
                File[] files = ContextCompat.getExternalFilesDirs(context, null);
                for (File file : files) {
                    if (file != null) {
                        String rootPath = file.getAbsolutePath();
                        // For "/storage/emulated/0/Android/data/pkg/files" the cut keeps
                        // "/storage/emulated/0/", trailing slash included.
                        int index = rootPath.indexOf("Android/data");
                        availableDirectoriesSet.add(rootPath.substring(0, index));
                    }
                }
            }else{
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    //利用可能なストレージディレクトリ
                    final String[] physicalPaths = getPhysicalPaths();
                    availableDirectoriesSet.addAll(Arrays.asList(physicalPaths));
                } else {
                    availableDirectoriesSet.add(rawExternalStorage);
                }
            }
        } else {
            String rawUserId = "";
            // Before JELLY_BEAN_MR1 no user id is looked for, so the bare emulated target is
            // added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // ｅｘ.ICS
            } else {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPARATOR.split(path);
                // For "/storage/emulated/0" the last segment is "0", which parses, so the user id
                // becomes "0"; a segment such as "sdcard" fails to parse and leaves it empty.
                final String lastFolder = folders[folders.length - 1];
                // the last folder is used as user id only if it is a number
                try {
                    Integer.valueOf(lastFolder);
                    rawUserId = lastFolder;
                } catch (NumberFormatException ignored) {
                }
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                // Example: target "/storage/emulated" and id "0" give "/storage/emulated/0".
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
		// Selected sd cards from the secondary storage variable
		if(!TextUtils.isEmpty(rawSecondaryStorage)){
			// SECONDARY_STORAGE may list several paths joined by the path separator, and each one
			// is added.
			Collections.addAll(availableDirectoriesSet, rawSecondaryStorage.split(File.pathSeparator));
		}
		
		return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
	}

    /**
     * 外部ストレージを取得
     *
     * @return
     */
    public File getExternalSdCard() {
        // The per-path removable check needs LOLLIPOP, so older versions always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File storage = new File("/storage");
            if (storage.exists()) {
                File[] externalSdCards = storage.listFiles();
                for (File path : externalSdCards) {
                    if (path.exists()) {
                        try {
                            if (Environment.isExternalStorageRemovable(path)) {
                                return path;
                            }
                        } catch (Exception e) {
                            // An exception from the check, for example for a path that is not a
                            // storage device, is logged and the search moves on to the next entry.
                            Logs.e("TAG", e.toString());
                        }
                    }
                }

            }
        }
        return null;
    }

    public static HashSet<String> getStorageDirectories() {
        HashSet<String> dirList = new HashSet<String>();
        String strMounts = "";
        try {
            // Error output is merged into standard output so that one read loop drains both.
            ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process process = pb.start();
            InputStream is = process.getInputStream();
            byte [] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) != -1)
            {
                strMounts = strMounts + new String(buffer, 0, read);
            }
            is.close();
            // Waits only after the output is read, so a full pipe cannot block the command.
            process.waitFor();
        } catch (Exception e) {
            // On failure, whatever output was read so far is still parsed; no output gives an
            // empty set.
            e.printStackTrace();
        }
        final String[] lines = strMounts.split("\n");
        for (String line : lines)
        {
            // Lines mentioning "asec" are skipped, case-insensitively.
            if (!line.toLowerCase().contains("asec"))
            {
                String dir = line;
                // Needs "vold", then a filesystem name, then "rw", in that order, in any case.
                // Example: "/dev/block/vold/179:65 /mnt/media_rw/sdcard1 vfat rw" keeps
                // "/mnt/media_rw/sdcard1".
                if (dir.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] lineElements = line.split(" ");
                    for (String element : lineElements) {
                        // Every space-separated token that starts with "/" and lacks "vold" is
                        // added, so one line can give more than one path.
                        if (element.startsWith("/")
                                && !element.toLowerCase().contains("vold")) {
                            dir = element;
                            dirList.add(dir);
                        }
                    }

                }
            }
        }
        return dirList;
    }

    @SuppressLint("SdCardPath")
	private static String[] getPhysicalPaths() {
		// A fixed list of mount paths used on some devices; callers get all of them whether or not
		// they exist.
		return new String[] { 
				"/storage/sdcard0",
				"/storage/sdcard1",
				"/storage/extsdcard",
				"/storage/sdcard0/external_sdcard",
				"/storage/external_SD",
                "/storage/ext_sd",
				"/storage/removable/sdcard1",
				"/storage/microsd",
				"/mnt/external1",
				"/mnt/extsdcard",
				"/mnt/extSdCard",
				"/mnt/sdcard-ext",
				"/mnt/sdcard/external_sd",
				"/mnt/sdcard/_ExternalSD",
                "/mnt/sdcard/external SD",
				"/mnt/external_sd",
				"/mnt/ext_card",
				"/mnt/media_rw/sdcard1",
				"/mnt/emmc",
				"/sdcard1",
				"/sdcard2",
                "/removable/microsd",
				"/data/sdext", 
				"/data/sdext2", 
				"/data/sdext3", 
				"/data/sdext4",
		};
	}
}
