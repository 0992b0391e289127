/*
 * Scans each file that FileFinder returns for harmful content, and records which files were
 * scanned so that later sessions skip the ones that have not changed. scanFiles drives the whole
 * run. It prepares the signature database, opens the old record file "crc", the new record file
 * "crctemp" and an optional log. For each changed file it tries archive, bzip2, packed and raw
 * readings, and passes each one to scanStream. A hit sets infected and threatType, which scanFiles
 * turns into a log line and then a delete, backup or rename. updateCrcDatabase runs last, after
 * the per-file loop has written every new record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The fields are shared by scanFiles and its helpers for the whole session. infected is cleared
 * after each flagged file is handled. threatType keeps its last value until the next match
 * overwrites it.
 */
public final class VirusScanner2 {

    /**
     * Stays null unless logging is enabled and the log file opens. logMessage then catches the
     * failed write, so the scan goes on without a log.
     */
    private FileConnection logFile = null;
    private DataOutputStream logStream = null;
    /**
     * Connection to the record file "crc" written by the previous session. Each record is an
     * encoded UTF name followed by a size long and a last-modified long.
     */
    private FileConnection crcFile = null;
    /**
     * isFileChanged reopens this stream for every lookup, so each search starts from the first
     * record.
     */
    private DataInputStream crcInput = null;
    /**
     * Collects this session's records in the same format as "crc". updateCrcDatabase later merges
     * them with the old records.
     */
    private FileConnection tempCrcFile = null; // Новый файл для обновленной контрольной суммы
    private DataOutputStream tempCrcOutput = null;
    /**
     * Set by any detection during the readings of the current file, so one hit in any reading
     * marks the whole file. It is reset after the file is handled.
     */
    private boolean infected = false;
    private int threatCount = 0;
    /**
     * Value placed in threatType for the two send checks. scanFiles maps 1 to the SMS-sending
     * message.
     */
    private int smsThreatCode = 1;
    /**
     * Category of the last match: -1 for a signature-database hit, 0 for a system-path reference,
     * 1 for SMS sending and 2 for the test string. scanFiles reads it right after scanStream
     * returns true.
     */
    private int threatType = -1;
    private SignatureDatabase2 signatureDb = new SignatureDatabase2(); //Объявление БД сигнатур

    private char[] antivirusTestChars =
    {
        'O', '!', 'P', '%', '@', 'A', 'P', '[', '4', '\\', 'P', 'Z', 'X', '5', '4', '(', 'P', '^', ')', '7', 'C', 'C', ')', '7', '}', '$', 'E', 'I', 'C', 'A', 'R'
    };

    private char[] sendChars =
    {
        's', 'e', 'n', 'd'
    };
    private char[] wirelessMessagingChars =
    {
        'j', 'a', 'v', 'a', 'x', '/', 'w', 'i', 'r', 'e', 'l', 'e', 's', 's', '/', 'm', 'e', 's', 's', 'a', 'g', 'i', 'n', 'g'
    };
    private char[] gsmPackageChars =
    {
        'c', 'o', 'm', '/', 's', 'i', 'e', 'm', 'e', 'n', 's', '/', 'm', 'p', '/', 'g', 's', 'm'
    };
    private char[] tpaChars =
    {
        't', 'p', 'a', '/'
    };
    private char[] ifsChars =
    {
        'i', 'f', 's', '/'
    };
    private char[] tpaaChars =
    {
        't', 'p', 'a', 'a', '/'
    };
    private char[] hiddenFolderChars =
    {
        '/', 'h', 'i', 'd', 'd', 'e', 'n', 'f', 'o', 'l', 'd', 'e', 'r', '/'
    };
    private char[] systemPathChars =
    {
        ':', '/', 's', 'y', 's', 't', 'e', 'm', '/'
    };
    /**
     * Lowercased because scanStream lowercases the scanned text before searching. This array has
     * uppercase letters, so it would never match without this step.
     */
    private String antivirusTestString = new String(antivirusTestChars).toLowerCase();
    /**
     * Only counts together with one of the two messaging package paths. The word alone does not
     * flag a file.
     */
    private String sendKeyword = new String(sendChars);
    private String wirelessMessagingPath = new String(wirelessMessagingChars);
    private String gsmPackagePath = new String(gsmPackageChars);
    /**
     * The next five paths are checked as one group in scanStream. Any one of them found in the
     * content gives threatType 0.
     */
    private String tpaPath = new String(tpaChars);
    private String ifsPath = new String(ifsChars);
    private String tpaaPath = new String(tpaaChars);
    private String hiddenFolderPath = new String(hiddenFolderChars);
    private String systemPath = new String(systemPathChars);

    private static boolean copyFile(String sourcePath, String destPath) {
        try {
            FileConnection src = (FileConnection) Connector.open("file:///" + sourcePath, Connector.READ);
            // Throwing here sends control to the catch, so a missing source gives false without
            // creating the destination.
            if (!src.exists()) {
                throw new Exception();
            }
            FileConnection dst = (FileConnection) Connector.open("file:///" + destPath);
            // An existing destination is emptied first, so an older backup of the same name does
            // not leave trailing bytes beyond the new length.
            if (!dst.exists()) {
                dst.create();
            } else {
                dst.truncate(0);
            }
            byte[] buf = new byte[8192];
            InputStream in = src.openInputStream();
            OutputStream out = dst.openOutputStream();
            int n;
            // Copies in 8 KB chunks until read returns -1. Only the n bytes actually read are
            // written, so a short final chunk is copied exactly.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            dst.close();
            src.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the stream into a string, lowercases it and tests it against the patterns in a fixed
     * order; the first match sets threatType and wins. Large streams take the first branch, which
     * reads only about a third of free memory. Smaller ones are read fully in the second try. If
     * that branch throws, or available equals the limit exactly, s stays empty, so none of the
     * substring checks can match.
     */
    private boolean scanStream(InputStream is) {
        String s = "";
        try {
            // The cast applies to freeMemory before the division. For example, 300000 bytes free
            // gives a limit of 100000, so any stream reporting more than that takes the
            // partial-read path.
            if (is.available() > ((int) Runtime.getRuntime().freeMemory() / 3)
                    && is.available() > 0) {
                System.gc();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                int n = 0;
                // блоками по 1 КБ, пока не прочитана треть свободной памяти
                for (int limit = (int) Runtime.getRuntime().freeMemory() / 3;
                        readBytes < limit && is.available() > 0;
                        readBytes += n) {
                    System.gc();
                    byte[] buf = new byte[1024];
                    n = is.read(buf);
                    baos.write(buf, 0, n);
                }
                s = new String(baos.toByteArray());
                s = s.toLowerCase();
                // Same order of checks as the full-read path below: test string, signature
                // database, system paths, then messaging package plus send.
                if (s.indexOf(antivirusTestString) != -1) {
                    threatType = 2;
                    try {
                        // Vibrates for 1000 ms to alert the user. Any failure is ignored, so the
                        // detection result is still returned.
                        Main.m.display.vibrate(1000);
                    } catch (Exception ex) {
                    }
                    return true;
                } else if (signatureDb.matches(s)) {
                    threatType = -1;
                    try {
                        Main.m.display.vibrate(1000);
                    } catch (Exception ex) {
                    }
                    return true;
                } else if (s.indexOf(tpaPath) != -1
                        || s.indexOf(ifsPath) != -1
                        || s.indexOf(tpaaPath) != -1
                        || s.indexOf(hiddenFolderPath) != -1
                        || s.indexOf(systemPath) != -1) {
                    threatType = 0;
                    try {
                        Main.m.display.vibrate(1000);
                    } catch (Exception ex) {
                    }
                    return true;
                } else if (s.indexOf(wirelessMessagingPath) != -1
                        && s.indexOf(sendKeyword) != -1) {
                    threatType = smsThreatCode;
                    try {
                        Main.m.display.vibrate(1000);
                    } catch (Exception ex) {
                    }
                    return true;
                } else if (s.indexOf(gsmPackagePath) != -1
                        && s.indexOf(sendKeyword) != -1) {
                    threatType = smsThreatCode;
                    try {
                        Main.m.display.vibrate(1000);
                    } catch (Exception ex) {
                    }
                    return true;
                }
                // Returns false after the partial read finds nothing, so the remainder of a large
                // stream is not checked.
                return false;
            }
        } catch (Exception ex) {
        }
        try {
            // Also reached when the first branch threw, in which case the stream may already be
            // partly consumed.
            if (is.available() < ((int) Runtime.getRuntime().freeMemory() / 3)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024]; // буфер
                int readedBytes = 0; // кол-во считанных байт из потока в буфер
                // Reads until end of stream, so the whole content is held in memory at once.
                while ((readedBytes = is.read(buf)) != -1) {
                    baos.write(buf, 0, readedBytes); //переносим из буффера в поток
                } //до тех пор пока не кончится поток is
                s = new String(baos.toByteArray());
                System.gc();
            }
        } catch (Exception ex) {
            System.gc();
        }
        s = s.toLowerCase();
        // A string that is still empty reaches this point only through the signature-database
        // check, since the indexOf tests need non-empty content to match.
        if (s.indexOf(antivirusTestString) != -1) {
            threatType = 2;
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception ex) {
            }
            return true;
        } else if (signatureDb.matches(s)) {
            threatType = -1;
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception ex) {
            }
            return true;
        } else if (s.indexOf(tpaPath) != -1
                || s.indexOf(ifsPath) != -1
                || s.indexOf(tpaaPath) != -1
                || s.indexOf(hiddenFolderPath) != -1
                || s.indexOf(systemPath) != -1) {
            threatType = 0;
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception ex) {
            }
            return true;
        } else if (s.indexOf(wirelessMessagingPath) != -1
                && s.indexOf(sendKeyword) != -1) {
            threatType = smsThreatCode;
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception ex) {
            }
            return true;
        } else if (s.indexOf(gsmPackagePath) != -1
                && s.indexOf(sendKeyword) != -1) {
            threatType = smsThreatCode;
            try {
                Main.m.display.vibrate(1000);
            } catch (Exception ex) {
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false only when a record with the same full path has both the same size and the same
     * last-modified time as the file now. A missing name, a read error or a missing record file
     * returns true, so the file is scanned.
     */
    private boolean isFileChanged(String fileName, FileConnection f) {
        try {
            // Closing and reopening rewinds to the first record. Without this, each lookup would
            // continue where the previous one stopped and miss earlier records.
            crcInput.close();
            crcInput = crcFile.openDataInputStream();

            while (crcInput.available() > 0) {
                // Stored names are encoded, so they are decoded before the comparison. The first
                // matching record decides the result.
                if (fileName.equals(NameCodec.decode(crcInput.readUTF()))) {
                    // On a size mismatch the second long is left unread, which is harmless because
                    // the stream is reopened on the next call.
                    if (f.fileSize() != crcInput.readLong()) {
                        return true;
                    }
                    if (f.lastModified() != crcInput.readLong()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Skips the two longs of a record whose name does not match, so the next
                    // readUTF lands on the next name.
                    crcInput.readLong();
                    crcInput.readLong();
                }
            }
            // The loop only ends when available is zero, so this returns true for a name with no
            // record.
            if (crcInput.available() > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Makes this session's records the new "crc". With no old file, "crctemp" is simply renamed.
     * Otherwise a fresh "crc" is built from the "crctemp" records first and then all old records,
     * and both sources are deleted.
     */
    private void updateCrcDatabase() {
        // Этот метод вызывается в конце метода scanFiles()
        if (!crcFile.exists()) {
            try {
// Если основного файла "crc" не существует, переименовываем "crctemp" в "crc".
                tempCrcFile.rename("crc");
                tempCrcFile.close();
                crcInput.close();
                crcFile.close();
            } catch (Exception ex) {
                System.gc();
            }
        } else {
            try {
// Закрываем потоки для "crc" и "crctemp" перед операциями.
                crcInput.close();
                tempCrcOutput.close();
                // The old file is moved aside so that a new "crc" can be created under the
                // original name while the old records are still readable.
                crcFile.rename("crctmp");   //переименовываем  "crc" в "crctmp"
                crcFile.close(); // MicroEmulator's rename leaves the connection on the old name
                // Reopened by the new name so that the reads below come from the renamed old file.
                crcFile = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "crctmp");
                FileConnection d = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "crc");
// Создаем новый файл "crc".
                if (d.exists()) {
                    d.delete();
                }
                d.create();
                DataOutputStream dos = d.openDataOutputStream();
                DataInputStream dis = tempCrcFile.openDataInputStream();
// Переносим обновленные данные из "crctemp" в новый "crc".
                while (dis.available() > 0) {
                    dos.writeUTF(dis.readUTF());
                    dos.writeLong(dis.readLong());
                    dos.writeLong(dis.readLong());
                }
                crcInput.close();
                crcInput = crcFile.openDataInputStream();
// Добавляем данные из старого "crc"
                while (crcInput.available() > 0) {
                    dos.writeUTF(crcInput.readUTF());
                    dos.writeLong(crcInput.readLong());
                    dos.writeLong(crcInput.readLong());
                }
                dis.close();
                tempCrcFile.delete();
                tempCrcFile.close();
                crcInput.close();
                crcFile.delete();
                crcFile.close();
                dos.close();
                // The rebuilt file is hidden like "crctemp", which scanFiles also hides.
                d.setHidden(true);
                d.close();
            } catch (Exception ex) {
                System.gc();
            }
        }
    }

    /**
     * Runs one full session. The order matters: the signature database and record files are opened
     * first; each listed file is then checked for change, scanned in several readings and handled
     * by dangerAction; then the log and database are closed and the records merged. Each step
     * catches its own exceptions, so a failure in setup or in one file does not stop the rest of
     * the run.
     */
    public final void scanFiles() {
// Если нужно, извлекаем базу из ресурсов
        if (signatureDb.needsBootstrap()) {
            try {
                System.gc();
                InputStream is = signatureDb.getClass().getResourceAsStream("/db");
// Извлекаем готовую базу "db" из ресурсов JAR
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
// Записываем данные в буфер
                    signatureDb.buffer.write(buf, 0, n);
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                System.gc();
            }
        }
// Метод load
        signatureDb.load();
        try {
// Открываем подключение к файлу "db" во внешней памяти.
            signatureDb.dbFile = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "db");
// Создаем поток для чтения из подключения к файлу базы данных
            signatureDb.dbInput = signatureDb.dbFile.openDataInputStream();
        } catch (Exception e) {
            System.gc();
        }
        try {
// Открываем файл для временной записи обновленной контрольной суммы.
            tempCrcFile = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "crctemp");
            if (tempCrcFile.exists()) {
                tempCrcFile.delete();
            }
            tempCrcFile.create();
            tempCrcFile.setHidden(true);
            tempCrcOutput = tempCrcFile.openDataOutputStream();
        } catch (Exception ex) {
            System.gc();
        }
        try {
            // If "crc" does not exist, opening the input stream throws, so crcInput stays null.
            // isFileChanged then returns true for every file.
            crcFile = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "crc");
            // Создание потока для чтения старого файла "crc"
            crcInput = crcFile.openDataInputStream();
        } catch (Exception ex) {
            System.gc();
        }
        System.gc();
        // l is the day, m the zero-based month, n the year, and x, y, z the hour, minute and
        // second. They are refreshed before each log or status line.
        int l, m, n, x, y, z;
        if (Main.m.scannerCanvas.logEnabled) {
            try {
                Calendar cal = Calendar.getInstance();
                l = cal.get(Calendar.DATE);
                m = cal.get(Calendar.MONTH);
                n = cal.get(Calendar.YEAR);
                x = cal.get(Calendar.HOUR_OF_DAY);
                y = cal.get(Calendar.MINUTE);
                z = cal.get(Calendar.SECOND);
                // The log name joins the fields with no separators and uses the zero-based month,
                // unlike the display text, which adds 1.
                logFile = (FileConnection) Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "log_" + l + m + n + "_" + x + y + z + ".txt");
                if (logFile.exists()) {
                    logFile.delete();
                }
                logFile.create();
                logStream = logFile.openDataOutputStream();
            } catch (Exception ex) {
                System.gc();
            }
        }
        {
            Calendar cal = Calendar.getInstance();
            l = cal.get(Calendar.DATE);
            m = cal.get(Calendar.MONTH);
            n = cal.get(Calendar.YEAR);
            x = cal.get(Calendar.HOUR_OF_DAY);
            y = cal.get(Calendar.MINUTE);
            z = cal.get(Calendar.SECOND);
        }
        logMessage(l + "/" + (m + 1) + "/" + n + " " + x + ":" + y + ":" + z + " Начало работы.получение списка файлов");
        String[] files = FileFinder.find();
        // The microedition.platform property adds the device platform string to the first log
        // lines.
        logMessage(System.getProperty("microedition.platform") + " Всего найдено " + files.length + " файл(ов)");
        for (int i = 0; i < files.length; i++) {
            {
                Calendar cal = Calendar.getInstance();
                l = cal.get(Calendar.DATE);
                m = cal.get(Calendar.MONTH);
                n = cal.get(Calendar.YEAR);
                x = cal.get(Calendar.HOUR_OF_DAY);
                y = cal.get(Calendar.MINUTE);
                z = cal.get(Calendar.SECOND);
            }
            try {
                FileConnection f = (FileConnection) Connector.open("file:///" + files[i]);
                // Skips files already quarantined and anything inside the working folder, so the
                // scanner's own db, crc, log and backup files are never scanned.
                if (files[i].endsWith(".karantin") || files[i].startsWith(Main.m.scannerCanvas.workingFolder)) {
                    f.close();
                    continue;
                }
                if (isFileChanged(files[i], f)) {
                    InputStream is = f.openInputStream();
                    boolean zipScanned = false, bzip2Scanned = false;
                    try {
                        System.gc();
                        // First tries to read the file as an archive. Each entry is scanned by
                        // passing the reader itself to scanStream.
                        ArchiveReader am = new ArchiveReader(is);
                        try {
                            String fileName = null;
                            ArchiveEntry ae;
                            while ((ae = am.nextEntry()) != null) {
                                {
                                    Calendar cal = Calendar.getInstance();
                                    l = cal.get(Calendar.DATE);
                                    m = cal.get(Calendar.MONTH);
                                    n = cal.get(Calendar.YEAR);
                                    x = cal.get(Calendar.HOUR_OF_DAY);
                                    y = cal.get(Calendar.MINUTE);
                                    z = cal.get(Calendar.SECOND);
                                }
                                fileName = ae.getName();
                                // Names ending in "/" are directory entries with no content, so
                                // they are skipped.
                                if (fileName.endsWith("/")) {
                                    continue;
                                }
                                // Example: an entry of 2500 bytes is shown as "2,452 kB", because
                                // 2500 / 1024 is 2 and 2500 % 1024 is 452.
                                int uncompressedSize = (int) ae.getSize();
                                if (scanStream(am)) {
                                    infected = true;
                                    String result = "";
                                    if (threatType == -1) {
                                        result = signatureDb.signatureName;
                                    } else if (threatType == 0) {
                                        result = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                    } else if (threatType == 1) {
                                        result = "Внимание,в коде обнаружен метод отправки СМС!";
                                    } else if (threatType == 2) {
                                        result = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                    }
                                    // The percentage uses integer division. Example: i = 3 with 8
                                    // files gives 300 / 8 = 37%.
                                    logMessage("" + i + "/"
                                            + files.length + " (" + (i * 100) / files.length + "%) "
                                            + l + "/" + (m + 1) + "/"
                                            + n + " " + x + ":" + y + ":" + z
                                            + " " + (uncompressedSize / 1024) + "," + (uncompressedSize % 1024)
                                            + " kB " + files[i] + "/" + fileName + " - " + result + "");
                                } else {
                                    Main.m.scannerCanvas.setStatusText("" + i + "/"
                                            + files.length + " (" + (i * 100) / files.length + "%) "
                                            + l + "/" + (m + 1) + "/"
                                            + n + " " + x + ":" + y + ":" + z
                                            + " " + (uncompressedSize / 1024) + "," + (uncompressedSize % 1024)
                                            + " kB " + files[i] + "/" + fileName + " - OK");
                                }
                                System.gc();
                                // Set only after at least one entry was processed, so a
                                // non-archive file leaves it false and falls through to the later
                                // readings.
                                zipScanned = true;
                            }
                        } catch (Exception ex) {
                            System.gc();
                        }
                        am.close();
                    } catch (Exception ex) {
                        System.gc();
                    }
                    try {
                        is.close();
                        is = f.openInputStream();
                        // поток bzip2 начинается с "BZ"
                        int first = is.read();
                        // 66 and 90 are the ASCII codes of 'B' and 'Z'. The bzip2 reader is then
                        // given the stream already positioned after these two bytes.
                        if (first == 66 && is.read() == 90) {
                            Bzip2Reader bzip2r = new Bzip2Reader(is);
                            bzip2Scanned = true;
                            if (scanStream(bzip2r)) {
                                infected = true;
                                String result = "";
                                if (threatType == -1) {
                                    result = signatureDb.signatureName;
                                } else if (threatType == 0) {
                                    result = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                } else if (threatType == 1) {
                                    result = "Внимание,в коде обнаружен метод отправки СМС!";
                                } else if (threatType == 2) {
                                    result = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                }
                                logMessage("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - " + result + "");
                            } else {
                                Main.m.scannerCanvas.setStatusText("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - OK");
                            }
                            System.gc();
                            System.gc();
                            bzip2r.close();
                        }
                    } catch (Exception ex) {
                    }
                    // The packed reading and the raw reading run only when neither the archive nor
                    // the bzip2 reading applied. Both then run, one after the other.
                    if (!zipScanned && !bzip2Scanned) {
                        try {
                            is.close();
                            is = f.openInputStream();
                            PackedStreamReader psr = new PackedStreamReader(is);
                            if (scanStream(psr)) {
                                infected = true;
                                String result = "";
                                if (threatType == -1) {
                                    result = signatureDb.signatureName;
                                } else if (threatType == 0) {
                                    result = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                } else if (threatType == 1) {
                                    result = "Внимание,в коде обнаружен метод отправки СМС!";
                                } else if (threatType == 2) {
                                    result = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                }
                                logMessage("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - " + result + "");
                            } else {
                                Main.m.scannerCanvas.setStatusText("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - OK");
                            }
                            System.gc();
                            System.gc();
                            psr.close();
                        } catch (Exception ex) {
                        }
                        try {
                            is.close();
                            is = f.openInputStream();
                            // The last reading scans the file bytes as they are, from a freshly
                            // reopened stream.
                            if (scanStream(is)) {
                                infected = true;
                                String result = "";
                                if (threatType == -1) {
                                    result = signatureDb.signatureName;
                                } else if (threatType == 0) {
                                    result = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                } else if (threatType == 1) {
                                    result = "Внимание,в коде обнаружен метод отправки СМС!";
                                } else if (threatType == 2) {
                                    result = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                }
                                logMessage("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - " + result + "");
                            } else {
                                Main.m.scannerCanvas.setStatusText("" + i + "/"
                                        + files.length + " (" + (i * 100) / files.length + "%) "
                                        + l + "/" + (m + 1) + "/"
                                        + n + " " + x + ":" + y + ":" + z
                                        + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                                        + " kB " + files[i] + " - OK");
                            }
                            System.gc();
                        } catch (Exception ex) {
                        }
                    }
                    System.gc();
                    is.close();
                    // infected may come from any of the readings above. It is cleared here, so the
                    // next file starts clean.
                    if (infected) {
                        if ((Main.m.scannerCanvas.dangerAction == 0)
                                && !files[i].endsWith(".karantin")) {
                            // Starts as true so that deletion goes ahead when backups are off.
                            // When backups are on, a failed copy keeps the file.
                            boolean copied = true; // без копии файл не удаляется
                            if (Main.m.scannerCanvas.backupEnabled) {
                                int lsi = files[i].lastIndexOf('/');
                                // The backup goes into the working folder as "backup_" plus the
                                // file's base name plus ".karantin". That path is later skipped by
                                // the filter above.
                                copied = copyFile(files[i], Main.m.scannerCanvas.workingFolder + "backup_"
                                        + files[i].substring(lsi + 1, files[i].length()) + ".karantin");
                                if (copied) {
                                    logMessage("Создание копии файла");
                                }
                            }
                            if (copied) {
                                f.setWritable(true);
                                f.delete();
                                logMessage("Файл удален");
                            }
                        } else if (Main.m.scannerCanvas.dangerAction == 1
                                && !files[i].endsWith(".karantin")) {
                            int lsi = files[i].lastIndexOf('/');
                            // Renames in place by adding ".karantin" to the base name. The file
                            // stays in its folder and is skipped in later sessions.
                            f.rename(files[i].substring(lsi + 1,
                                    files[i].length()) + ".karantin");
                        }
                        infected = false;
                    }
                    // A deleted file gets no record. Every file that still exists is recorded with
                    // its current size and time, so it is skipped next session unless it changes.
                    if (f.exists()) {
                        long size = f.fileSize();
                        long lastModified = f.lastModified();
                        try {
                            tempCrcOutput.writeUTF(NameCodec.encode(files[i]));
                            tempCrcOutput.writeLong(size);
                            tempCrcOutput.writeLong(lastModified);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    // An unchanged file is only reported on the status line, with its size in the
                    // same "kB,remainder" form.
                    Main.m.scannerCanvas.setStatusText("" + i + "/"
                            + files.length + " (" + (i * 100) / files.length + "%) "
                            + l + "/" + (m + 1) + "/"
                            + n + " " + x + ":" + y + ":" + z
                            + " " + ((int) f.fileSize() / 1024) + "," + ((int) f.fileSize() % 1024)
                            + " kB " + files[i] + " - OK");
                }
                // Not reached when an exception is thrown earlier in the try, in which case the
                // catch only runs gc.
                f.close();
            } catch (Exception ex) {
                System.gc();
            }
        }
        System.gc();
        {
            Calendar cal = Calendar.getInstance();
            l = cal.get(Calendar.DATE);
            m = cal.get(Calendar.MONTH);
            n = cal.get(Calendar.YEAR);
            x = cal.get(Calendar.HOUR_OF_DAY);
            y = cal.get(Calendar.MINUTE);
            z = cal.get(Calendar.SECOND);
        }
        logMessage("Сессия закрыта  " + l + "/" + (m + 1) + "/" + n + " " + x + ":" + y + ":" + z);
        if (Main.m.scannerCanvas.logEnabled) {
            try {
                logStream.close();
                logFile.close();
            } catch (Exception ex) {
                System.gc();
            }
        }
        try {
            signatureDb.dbInput.close();
            signatureDb.dbFile.close();
        } catch (Exception ex) {
            System.gc();
        }
        // Called last, after every record has been written to "crctemp" during the loop.
        updateCrcDatabase();
    }

    /**
     * Shows the message on the status line. When logging is enabled, it also writes the message to
     * the log with the free-memory figure in front and a line break at the end.
     */
    private void logMessage(String message) {
        message = " " + message;
        Main.m.scannerCanvas.setStatusText(message);
        message = "Свободно памяти " + (int) Runtime.getRuntime().freeMemory() + " " + message + "\n\n";
        if (Main.m.scannerCanvas.logEnabled) {
            try {
                // The array is one byte shorter than the text, so the last of the two appended
                // newlines is not written and each entry ends with one newline.
                byte[] temp = new byte[message.length() - 1];
                for (int i = 0; i < (temp.length); i++) {
                    char c;
                    if ((c = message.charAt(i)) > 255) {
                        // A char above 255 is shifted down by 1040 - 192 = 848, so char 1040
                        // becomes byte 192. Other chars are cast directly to a byte.
                        temp[i] = (byte) (c - (1040 - 192));
                    } else {
                        temp[i] = (byte) c;
                        if (c == 10) {
                            temp[i] = 10;
                        }
                    }
                }
                // If the log stream never opened, this throws and the catch skips the write. The
                // status line has already been updated.
                logStream.write(temp, 0, temp.length);
            } catch (Exception ex) {
                System.gc();
            }
        }
    }
}
