/*
 * Collects candidate storage roots from the external storage state and from /proc/mounts, then
 * keeps those that are writable folders or already contain the maps subfolder. checkFsVorhanden is
 * the shared test for a usable root and is also used for a path typed in by hand.
 */
package Helpers;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;

/**
 * Finds the storage roots for the maps folder (KonfigAllgemein, Android < 4.4) and checks a root
 * typed in by hand.
 */
public class GetStorageSet {

	/**
	 * Roots of the mounted storages: the external storage plus every vfat/fuse/sdcardfs mount under
	 * /mnt or /storage from /proc/mounts. A root is listed if it can be written or already holds
	 * root+suffix (e.g. "/GPS-Tracks/Maps"). The roots are returned without the suffix.
	 */
	public static HashSet<String> getAvailableStorageSet(String suffix) {
		HashSet<String> storages = new HashSet<String>();
		// Candidates go into a set first, so a mount listed twice, or one equal to the external
		// storage path, is checked only once.
		HashSet<String> kandidaten = new HashSet<String>();

		// Standard-Speicher
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			kandidaten.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		// weitere eingebundene Speicher (SD-Karten)
		BufferedReader reader = null;
		// If /proc/mounts cannot be read, the exception is swallowed and only the external storage
		// remains a candidate.
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String zeile;
			while ((zeile = reader.readLine()) != null) {
				// A line holds device, mount point, type and options separated by spaces; for
				// example, "/dev/x /storage/sdcard1 vfat rw 0 0" gives the mount point
				// /storage/sdcard1 and the type vfat.
				String[] teile = zeile.split(" ");
				if (teile.length < 3) continue;
				String mountPunkt = teile[1];
				String fsTyp = teile[2];
				if (!(mountPunkt.startsWith("/mnt/") || mountPunkt.startsWith("/storage/"))) continue;
				// Skips mounts whose path contains asec, obb or secure, even when their filesystem
				// type matches.
				if (mountPunkt.contains("asec") || mountPunkt.contains("obb") || mountPunkt.contains("secure")) continue;
				if (fsTyp.equals("vfat") || fsTyp.equals("fuse") || fsTyp.equals("sdcardfs") || fsTyp.equals("exfat")) {
					kandidaten.add(mountPunkt);
				}
			}
		} catch (Exception e) {
		} finally {
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}

		for (String kandidat : kandidaten) {
			File root = new File(kandidat);
			// A root qualifies if it is a writable folder, or otherwise if root plus suffix is
			// already a folder, so a read-only card that already holds "/GPS-Tracks/Maps" is still
			// listed.
			if (checkFsVorhanden(kandidat) && root.canWrite()) storages.add(kandidat);
			else if (new File(kandidat + suffix).isDirectory()) storages.add(kandidat);
		}
		return storages;
	}


	/**
	 * True if the path is an existing folder, i.e. a usable root for the maps folder.
	 */
	public static boolean checkFsVorhanden(String path) {
		// A null or empty path gives false without touching the file system.
		return path != null && path.length() > 0 && new File(path).isDirectory();
	}
}
