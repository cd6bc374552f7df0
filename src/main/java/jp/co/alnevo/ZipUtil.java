package jp.co.alnevo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZipUtil {
	static final String CENTRAL_FILE_HEADER_STR = "PK\u0001\u0002";
	static final int READ_BUFF_SIZE = 4096;

	static final byte[] LOCAL_FILE_HEADER = {0x50, 0x4b, 0x03, 0x04};
	static final byte[] EXTENDED_LOCAL_FILE_HEADER = {0x50, 0x4b, 0x07, 0x08};
	static final byte[] CENTRAL_FILE_HEADER = {0x50, 0x4b, 0x01, 0x02};
	static final byte[] END_CENTRAL_HEADER = {0x50, 0x4b, 0x05, 0x06};

	/**
	 * The inputStream contents will be consumed while the validation.
	 */
	public static boolean isValid(InputStream is)
			throws IOException, IllegalStateException {

		BufferedInputStream bis = new BufferedInputStream(is);

		// Find the CENTRAL_FILE_HEADER
		byte[] readbuf = new byte[READ_BUFF_SIZE];
		while (true) {
			bis.read(readbuf, 0, 4);
			bis.mark(READ_BUFF_SIZE);
			int last;

			while ((last = bis.read(readbuf, 4, readbuf.length - 4)) >= 0) {
				String rbuf = new String(readbuf, 0, last + 4, "ISO-8859-1");
				int pos = rbuf.indexOf(CENTRAL_FILE_HEADER_STR);
				if (pos >= 0) {
					bis.reset();
					bis.skip(pos);
					break;
				}

				readbuf[0] = readbuf[last];
				readbuf[1] = readbuf[last + 1];
				readbuf[2] = readbuf[last + 2];
				readbuf[3] = readbuf[last + 3];

				bis.mark(READ_BUFF_SIZE);
			}
			if (last < 0) {
				return false; // CENTRAL_FILE_HEADER not found.
			}

			// Check the HEADERs order. SOMETHING_HEADER ... END_CENTRAL_HEADER
			bis.mark(1024);

			byte[] buff = new byte[46];
			while ( bis.read(buff, 4, 42) == 42 ) {
				int fl = get16(buff, 28);
				int ef = get16(buff, 30);
				int fc = get16(buff, 32);

				bis.skip(fl + ef + fc); // Skip the file entry.

				byte[] sig = new byte[4];
				bis.read(sig, 0, 4);

				if ( END_CENTRAL_HEADER[0] == sig[0] &&
					 END_CENTRAL_HEADER[1] == sig[1] &&
					 END_CENTRAL_HEADER[2] == sig[2] &&
					 END_CENTRAL_HEADER[3] == sig[3] ) {

					// Now, the next will come.
					if ( bis.read(buff, 0, 18) == 18 ) {
						return true;
					}
				} else if ( CENTRAL_FILE_HEADER[0] == sig[0] &&
							CENTRAL_FILE_HEADER[1] == sig[1] &&
							CENTRAL_FILE_HEADER[2] == sig[2] &&
							CENTRAL_FILE_HEADER[3] == sig[3] ) {
					// We continue for the remaining CF HEADERs.
					bis.mark(1024);
					continue;
				}

				// Something wrong, we continue to find the
				// CENTRAL_FILE_HEADER in the remaining input flow.
				bis.reset();
				break;
			}
		}

	}

	private static final int get16(byte[] b, int off) {
	    return (b[off] & 0xff) | ((b[off+1] & 0xff) << 8);
	}
}
