/*
 * install builds the archive twice: once with an empty padding entry to measure it, then with
 * padding equal to the shortfall from MainViewActivity.obbSize. A stored entry adds exactly its
 * length, and both builds carry the same headers, so the file is exactly obbSize. For example,
 * with an obbSize of 1,000,000 and a 400,000-byte first build, 600,000 zeros give 1,000,000. A
 * first build larger than obbSize makes the padding negative, and the array allocation throws.
 */
package za.org.seldafen.liedboek;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts the expansion file where the store's download would: an archive of src/main/obb, padded with a stored
 * entry to the size that the app checks, as main.36.za.org.seldafen.liedboek.obb in the external storage.
 */
public class ExpansionFile
{
    public static File folder()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/za.org.seldafen.liedboek");
    }

    public static File install() throws IOException
    {
        byte[] archive = archive(0);
        archive = archive(MainViewActivity.obbSize - archive.length);
        File file = new File(folder(), "main." + MainViewActivity.obbVersion + ".za.org.seldafen.liedboek.obb");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(archive);
        }
        return file;
    }

    private static byte[] archive(long padding) throws IOException
    {
        // The path is relative to the working directory, so tests must run from the module folder
        // that holds src/main/obb.
        Path root = Paths.get("src/main/obb");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root))
        {
            // Sorted paths and forward-slash names keep the entries the same from run to run and
            // on every machine.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Path file : files)
            {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
            }
            byte[] zeros = new byte[(int) padding];
            ZipEntry pad = new ZipEntry("padding");
            // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry and
            // throws without them.
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(zeros.length);
            CRC32 crc = new CRC32();
            crc.update(zeros);
            pad.setCrc(crc.getValue());
            zip.putNextEntry(pad);
            zip.write(zeros);
        }
        return bytes.toByteArray();
    }
}
