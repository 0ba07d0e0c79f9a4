/*
 * Stand-in (stubs/server): erzeugt die Bilder und Tondateien des Ersatz-Servers zur Laufzeit.
 * Bilder sind einfarbige Platzhalter-PNGs, welche die Zahlen aus ihrem Pfad zeigen (z.B. die
 * Kachelnummer "14/123/045"); der Ton ist eine kurze stille MP3-Datei. Kein Teil der App.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubBilder {

	// 3x5-Pixel Ziffern 0-9, '/' und '-' (je 5 Zeilen à 3 Bits)
	private static final String ZEICHEN = "0123456789/-";
	private static final int[][] FONT = {
			{7,5,5,5,7},{2,6,2,2,7},{7,1,7,4,7},{7,1,7,1,7},{5,5,7,1,1},
			{7,4,7,1,7},{7,4,7,5,7},{7,1,1,1,1},{7,5,7,5,7},{7,5,7,1,7},
			{1,1,2,4,4},{0,0,7,0,0}};

	/** Platzhalter-PNG der Grösse breite x hoehe in der Farbe argb (0x00.. = durchsichtig), mit dem Text (Ziffern, '/', '-') in der Mitte. */
	public static byte[] platzhalterPng(int breite, int hoehe, int argb, String text) {
		int[] pixel = new int[breite * hoehe];
		java.util.Arrays.fill(pixel, argb);
		// Rahmen, damit die Kachelgrenzen sichtbar sind
		for (int x = 0; x < breite; x++) { pixel[x] = 0xFF404040; pixel[(hoehe - 1) * breite + x] = 0xFF404040; }
		for (int y = 0; y < hoehe; y++) { pixel[y * breite] = 0xFF404040; pixel[y * breite + breite - 1] = 0xFF404040; }
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) if (ZEICHEN.indexOf(c) >= 0) sb.append(c);
		String t = sb.toString();
		if (t.length() > 0) {
			int skala = Math.max(1, Math.min(hoehe / 10, breite * 3 / 5 / (t.length() * 4)));
			int textBreite = (t.length() * 4 - 1) * skala;
			int x0 = (breite - textBreite) / 2;
			int y0 = (hoehe - 5 * skala) / 2;
			for (int i = 0; i < t.length(); i++) {
				int[] f = FONT[ZEICHEN.indexOf(t.charAt(i))];
				for (int zy = 0; zy < 5; zy++)
					for (int zx = 0; zx < 3; zx++)
						if ((f[zy] & (4 >> zx)) != 0)
							for (int sy = 0; sy < skala; sy++)
								for (int sx = 0; sx < skala; sx++) {
									int px = x0 + (i * 4 + zx) * skala + sx;
									int py = y0 + zy * skala + sy;
									if (px >= 0 && px < breite && py >= 0 && py < hoehe) pixel[py * breite + px] = 0xFF000000;
								}
			}
		}
		return png(breite, hoehe, pixel);
	}

	private static byte[] png(int breite, int hoehe, int[] pixel) {
		try {
			byte[] roh = new byte[hoehe * (breite * 4 + 1)];
			int p = 0;
			for (int y = 0; y < hoehe; y++) {
				roh[p++] = 0;
				for (int x = 0; x < breite; x++) {
					int c = pixel[y * breite + x];
					roh[p++] = (byte) (c >> 16);
					roh[p++] = (byte) (c >> 8);
					roh[p++] = (byte) c;
					roh[p++] = (byte) (c >>> 24);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(roh);
			deflater.finish();
			ByteArrayOutputStream komprimiert = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished()) komprimiert.write(buf, 0, deflater.deflate(buf));
			deflater.end();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(breite);
			d.writeInt(hoehe);
			d.write(new byte[]{8, 6, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", komprimiert.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String typ, byte[] daten) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(daten.length);
		byte[] t = typ.getBytes("US-ASCII");
		d.write(t);
		d.write(daten);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(daten);
		d.writeInt((int) crc.getValue());
	}

	/** Etwa eine Sekunde Stille als MP3 (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, leere Frames). */
	public static byte[] stilleMp3() {
		int frameLaenge = 417; // 144 * 128000 / 44100
		int frames = 38;
		byte[] mp3 = new byte[frameLaenge * frames];
		for (int i = 0; i < frames; i++) {
			int o = i * frameLaenge;
			mp3[o] = (byte) 0xFF;
			mp3[o + 1] = (byte) 0xFB;
			mp3[o + 2] = (byte) 0x90;
			mp3[o + 3] = (byte) 0x64;
		}
		return mp3;
	}
}
