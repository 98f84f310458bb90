package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

final class ZipCrcCalculator {

    /**
     * Returns the CRC32 of the zip's central directory bytes only, not of the whole file. The file
     * is always closed, including on a parse failure.
     */
    static long computeZipCrc(File file) throws IOException {


        // Use random access file to read zip central directory
        RandomAccessFile raf = new RandomAccessFile(file, "r");

        try {

            CentralDirectoryInfo info = readEndOfCentralDirectory(raf);

            return computeCrc(raf, info);

        } finally {
            raf.close();
        }
    }

    private static final class CentralDirectoryInfo {
        long length;
        long offset;
    }

    /**
     * Read zip central directory information
     */
    private static CentralDirectoryInfo readEndOfCentralDirectory(RandomAccessFile raf) throws IOException, ZipException {

      /*
       * Scan back, looking for the End Of Central Directory field. If the zip file doesn't
       * have an overall comment (unrelated to any per-entry comments), we'll hit the EOCD
       * on the first try.
       * No need to read the whole file; just read the last 64KiB or so.
       */
        long scanOffset = raf.length() - 22;
        // 22 bytes is the smallest End Of Central Directory record, so anything shorter cannot be
        // a zip.
        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // Scans back at most 65536 bytes, the largest possible zip comment plus one, and never
        // past the start of the file.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // Zip fields are little-endian, while RandomAccessFile.readInt reads big-endian, so the
        // signature is byte-reversed for comparison.
        final int endSig = Integer.reverseBytes(0x06054b50);

        while (true) {
            raf.seek(scanOffset);
            if (raf.readInt() == endSig) {
                break;
            }

            scanOffset--;

            if (scanOffset < stopOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        }

        // Pull out the information we need; the signature has already been read.
        raf.skipBytes(2); // diskNumber
        raf.skipBytes(2); // diskWithCentralDir
        raf.skipBytes(2); // numEntries
        raf.skipBytes(2); // totalNumEntries
        CentralDirectoryInfo info = new CentralDirectoryInfo();
        // Reversed to little-endian and masked, so values above 2^31 stay positive as unsigned
        // 32-bit lengths and offsets.
        info.length = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
        info.offset = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;

        return info;
    }

    private static long computeCrc(RandomAccessFile raf, CentralDirectoryInfo directoryInfo) throws IOException {
        CRC32 crc = new CRC32();
        long remaining = directoryInfo.length;
        raf.seek(directoryInfo.offset);
        // A zero-length directory reads 0 bytes, updates nothing and breaks at once. A read of -1
        // at end of file ends the loop early, and the CRC covers only the bytes read.
        int crcBufferSize = (int) Math.min(16384, remaining);
        byte[] buffer = new byte[16384];
        int read = raf.read(buffer, 0, crcBufferSize);
        while (read != -1) {
            crc.update(buffer, 0, read);
            remaining -= read;
            if (remaining == 0) {
                break;
            }
            read = raf.read(buffer, 0, (int) Math.min(16384, remaining));
        }
        return crc.getValue();
    }


}
