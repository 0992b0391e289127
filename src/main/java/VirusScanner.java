/*
 * Scans every file listed by FileLister for database signatures and suspicious content, then
 * deletes or quarantines hits according to settings on Main.m.scannerCanvas. runScan drives the
 * work: it prepares the signature database and opens a hidden temporary record file and the
 * previous record file. For each changed file it feeds the content to scanStream through an
 * archive reader, a bzip2 reader, a packed-stream reader or the raw stream. scanStream returns
 * whether it found a hit and leaves the kind in threatKind, which runScan reads right after.
 * Results go to the status line and optionally a log, and replaceCrcDatabase runs last to merge
 * the records.
 */
import com.siemens.mp.io.file.FileConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;

/**
 * Scan state lives in instance fields shared by runScan, scanStream, isFileModified and
 * replaceCrcDatabase. runScan opens the record streams and replaceCrcDatabase closes them, so each
 * scan run needs both, in that order.
 */
public final class VirusScanner {

    
    /**
     * Log file connection, opened only when logging is enabled and named after the time the scan
     * starts.
     */
    private FileConnection logFile;
    
    /**
     * Stream that logMessage writes to; stays null when logging is off, and logMessage checks
     * logEnabled before touching it.
     */
    private DataOutputStream logOutput;
    
    /**
     * Connection to the record file "crc" in the working folder, holding one entry per scanned
     * file: the encoded name as UTF, then size and last-modified time as longs. replaceCrcDatabase
     * later points it at "crctmp".
     */
    private FileConnection crcFile;
    
    /**
     * Read side of the record file, which isFileModified reopens on each call. Stays null if the
     * file could not be opened, and then every lookup reports a change.
     */
    private DataInputStream crcInput;
    
    /**
     * Hidden "crctemp" file collecting the records for files scanned in this run.
     */
    private FileConnection crcTempFile;
    
    /**
     * Write side of crctemp; runScan appends one record for each scanned file that still exists
     * afterwards.
     */
    private DataOutputStream crcTempOutput;
    
    /**
     * Set by a hit from any reader tried on the current file; runScan clears it after acting on
     * that file.
     */
    private boolean infected;
    
    private int scanCount;
    
    
    /**
     * Signature matcher; runScan also fills its extraction output and opens its db file and stream
     * directly.
     */
    private SignatureDatabase signatures;
    
    
    /**
     * Characters of the test string that kind 2 reports as the standard antivirus test file; the
     * constructor lowercases them into testSignature.
     */
    private char[] encodedTestSignature;
    
    
    /**
     * Must appear together with one of the two package names below for a hit of kind
     * virusKindCode; either word may sit anywhere in the content.
     */
    private char[] sendKeyword;
    
    
    /**
     * Package path written with slashes, the form class files use to name packages, so it matches
     * inside compiled classes.
     */
    private char[] messagingPackageKeyword;
    
    
    /**
     * Same slash form for the GSM package, also paired with the send keyword.
     */
    private char[] gsmPackageKeyword;
    
    
    /**
     * First of five path fragments (tpa, ifs, tpaa, the hidden folder and the system folder); any
     * one of them in the content gives threatKind 0.
     */
    private char[] tpaPathKeyword;
    
    
    private char[] ifsPathKeyword;
    
    
    private char[] tpaaPathKeyword;
    
    
    private char[] hiddenFolderKeyword;
    
    
    /**
     * Starts with a colon, so it matches the system folder only where it follows a drive name
     * directly.
     */
    private char[] systemPathKeyword;
    
    
    /**
     * Lowercase text matched against lowercased content, so the match ignores case. It is checked
     * before every other rule, so a file holding it is reported as kind 2 even if a database
     * signature also matches.
     */
    private String testSignature;
    
    
    /**
     * String forms are built once in the constructor so that each scan calls indexOf without
     * rebuilding them.
     */
    private String sendKeywordText;
    
    
    private String messagingKeywordText;
    
    
    private String gsmKeywordText;
    
    
    private String tpaKeywordText;
    
    
    private String ifsKeywordText;
    
    
    private String tpaaKeywordText;
    
    
    private String hiddenFolderKeywordText;
    
    
    private String systemKeywordText;
    
    
    /**
     * Kind reported by both messaging checks; the constructor sets it to 1, which runScan maps to
     * the message about sending SMS.
     */
    private int virusKindCode;
    
    
    /**
     * Kind of the latest hit: -1 database signature (name in signatures.lastVirusName), 0 path
     * fragment, virusKindCode messaging use, 2 test string. It means something only right after
     * scanStream returns true, since a clean scan leaves it unchanged.
     */
    private int threatKind;

    
    /**
     * Starts with no hit and all connections null; runScan opens them later.
     */
    public VirusScanner() {
        this.threatKind = -1;
        this.virusKindCode = 1;
        this.scanCount = 0;
        this.infected = false;
        this.logFile = null;
        this.logOutput = null;
        this.crcFile = null;
        this.crcInput = null;
        this.crcTempFile = null;
        this.crcTempOutput = null;
        this.encodedTestSignature = new char[] { 'O', '!', 'P', '%', '@', 'A', 'P', '[', '4', '\\', 'P', 'Z', 'X', '5', '4', '(', 'P', '^', ')', '7', 'C', 'C', ')', '7', '}', '$', 'E', 'I', 'C', 'A', 'R'};
        this.sendKeyword = new char[] { 's', 'e', 'n', 'd' };
        this.messagingPackageKeyword = new char[] { 'j', 'a', 'v', 'a', 'x', '/', 'w', 'i', 'r', 'e', 'l', 'e', 's', 's', '/', 'm', 'e', 's', 's', 'a', 'g', 'i', 'n', 'g' };
        this.gsmPackageKeyword = new char[] { 'c', 'o', 'm', '/', 's', 'i', 'e', 'm', 'e', 'n', 's', '/', 'm', 'p', '/', 'g', 's', 'm' };
    
        this.tpaPathKeyword = new char[] { 't', 'p', 'a', '/' };
        this.ifsPathKeyword = new char[] { 'i', 'f', 's', '/' };
        this.tpaaPathKeyword = new char[] { 't', 'p', 'a', 'a', '/' };
        this.hiddenFolderKeyword = new char[] { '/', 'h', 'i', 'd', 'd', 'e', 'n', 'f', 'o', 'l', 'd', 'e', 'r', '/' };
        this.systemPathKeyword = new char[] { ':', '/', 's', 'y', 's', 't', 'e', 'm', '/' };
        // Lowercased once here because scanStream lowercases the content before searching it.
        this.testSignature = new String(this.encodedTestSignature).toLowerCase();
        this.sendKeywordText = new String(this.sendKeyword);
        this.messagingKeywordText = new String(this.messagingPackageKeyword);
        this.gsmKeywordText = new String(this.gsmPackageKeyword);
        this.tpaKeywordText = new String(this.tpaPathKeyword);
        this.ifsKeywordText = new String(this.ifsPathKeyword);
        this.tpaaKeywordText = new String(this.tpaaPathKeyword);
        this.hiddenFolderKeywordText = new String(this.hiddenFolderKeyword);
        this.systemKeywordText = new String(this.systemPathKeyword);
        this.signatures = new SignatureDatabase();
    }

    
    private static boolean copyFile(final String sourceFile, final String targetFile) {
        try {
            final FileConnection source = (FileConnection)Connector.open("file:///" + sourceFile, Connector.READ);
            if (source.exists()) {
                final FileConnection target = (FileConnection)Connector.open("file:///" + targetFile);
                if (!target.exists()) {
                    target.create();
                }
                else {
                    target.truncate(0L);
                }
                // Copies in 8192-byte chunks until read returns -1; for example, 20000 bytes are
                // copied as 8192, 8192 and 3616.
                final byte[] buffer = new byte[8192];
                final InputStream input = source.openInputStream();
                final OutputStream output = target.openOutputStream();
                int numberRead;
                while ((numberRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, numberRead);
                }
                output.close();
                input.close();
                target.close();
                source.close();
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception ex) {
            return false;
        }
    }

    
    
    /**
     * Reads the stream as text, lowercases it and tests it, returning true on a hit with
     * threatKind set and the phone vibrating for one second. Order of checks: test string (2),
     * database signatures (-1), path fragments (0), messaging package plus send and then GSM
     * package plus send (both virusKindCode). A failed vibrate does not change the result, and the
     * first matching rule decides the kind.
     */
    private boolean scanStream(final InputStream input) {
        String contentString = "";

        try {
           // First phase, for streams larger than a third of free memory: only a prefix is read
           // instead of the whole content. The cast binds before the division, so the int value of
           // freeMemory is divided by 3.
           if (input.available() > (int) Runtime.getRuntime().freeMemory() / 3 && input.available() > 0) {
            System.gc();
            int offset = 0;
            final ByteArrayOutputStream ms = new ByteArrayOutputStream();
            // For example, with a limit of 200000 and full 1024-byte reads, the loop stops after
            // 196 blocks (200704 bytes), because 195 blocks reach only 199680.
            int limit = (int)Runtime.getRuntime().freeMemory()/3;
            
            // 1 KB blocks until a third of free memory is read
            while (offset < limit && input.available() > 0) {
                System.gc();
                final byte[] block = new byte[1024];
                final int blockRead = input.read(block);
                ms.write(block, 0, blockRead);
                offset += blockRead;
            }
            
            // new String decodes with the platform default encoding; content and patterns are both
            // lowercase, so every check ignores case.
            contentString = new String(ms.toByteArray());
            contentString = contentString.toLowerCase();
            
            
            // Same rules as the second phase; returning here skips the full read below.
            if (contentString.indexOf(this.testSignature) == -1) {
                if (this.signatures.containsSignature(contentString)) {
                    this.threatKind = -1;
                    try {
                        Main.m.display.vibrate(1000);
                        return true;
                    }
                    catch (Exception ex) {
                        return true;
                    }
                }
                // Any one of the five fragments is enough for a hit.
                if (contentString.indexOf(this.tpaKeywordText) != -1 || contentString.indexOf(this.ifsKeywordText) != -1 || contentString.indexOf(this.tpaaKeywordText) != -1 || contentString.indexOf(this.hiddenFolderKeywordText) != -1 || contentString.indexOf(this.systemKeywordText) != -1) {
                    this.threatKind = 0;
                    try {
                        Main.m.display.vibrate(1000);
                        return true;
                    }
                    catch (Exception ex) {
                        return true;
                    }
                }
                
                // Both words must be present, but they need not be next to each other.
                if (contentString.indexOf(this.messagingKeywordText) != -1 && contentString.indexOf(this.sendKeywordText) != -1) {
                    this.threatKind = this.virusKindCode;
                    try {
                        Main.m.display.vibrate(1000);
                        return true;
                    }
                    catch (Exception ex) {
                        return true;
                    }
                }
                
                if (contentString.indexOf(this.gsmKeywordText) != -1 && contentString.indexOf(this.sendKeywordText) != -1) {
                    this.threatKind = this.virusKindCode;
                    try {
                        Main.m.display.vibrate(1000);
                    }
                    catch (Exception ex) {}
                    return true;
                }
                
                return false;
            }
            else {
                this.threatKind = 2;
                try {
                    Main.m.display.vibrate(1000);
                    return true;
                }
                catch (Exception ex) {
                    return true;
                }
            }
        }
       }
        catch (Exception err) {
            
        }
        // Second phase, reached for small streams or after an exception in the first phase. It
        // reads to the end only when available is below a third of free memory; otherwise
        // contentString keeps whatever the first phase had set, if anything.
        try {
            if (input.available() < (int) Runtime.getRuntime().freeMemory() / 3) {
            final ByteArrayOutputStream baout = new ByteArrayOutputStream();

           
            final byte[] buf = new byte[1024];
            int size = 0;

            // Reads until -1 rather than until available is 0, so the content is complete even
            // when available under-reports.
            while ((size = input.read(buf)) != -1) {
                baout.write(buf, 0, size);
            }
            contentString = new String(baout.toByteArray());
         
            System.gc();
        }
        }
        catch (Exception err) {
            // A read failure still lets the checks below run on whatever contentString holds.
            System.gc();
        }
        
        
        
        
        contentString = contentString.toLowerCase();
        // Same order of checks as the first phase, so kind priority is identical whichever phase
        // decides.
        if (contentString.indexOf(this.testSignature) == -1) {
            if (this.signatures.containsSignature(contentString)) {
                this.threatKind = -1;
                try {
                    Main.m.display.vibrate(1000);
                }
                catch (Exception ex) {}
                return true;
            }
            
            if (contentString.indexOf(this.tpaKeywordText) != -1 || contentString.indexOf(this.ifsKeywordText) != -1 || contentString.indexOf(this.tpaaKeywordText) != -1 || contentString.indexOf(this.hiddenFolderKeywordText) != -1 || contentString.indexOf(this.systemKeywordText) != -1) {
                this.threatKind = 0;
                try {
                    Main.m.display.vibrate(1000);
                }
                catch (Exception ex) {}
                return true;
            }
            
            if (contentString.indexOf(this.messagingKeywordText) != -1 && contentString.indexOf(this.sendKeywordText) != -1) {
                this.threatKind = this.virusKindCode;
                try {
                    Main.m.display.vibrate(1000);
                }
                catch (Exception ex) {}
                return true;
            }
            
            if (contentString.indexOf(this.gsmKeywordText) != -1 && contentString.indexOf(this.sendKeywordText) != -1) {
                this.threatKind = this.virusKindCode;
                try {
                    Main.m.display.vibrate(1000);
                }
                catch (Exception ex) {}
                return true;
            }
            
            return false;
        }
        else {
            this.threatKind = 2;
            try {
                Main.m.display.vibrate(1000);
            }
            catch (Exception ex) {}
            return true;
        }
        
        
    }

    
    /**
     * Decides whether fileFullName needs a scan by looking it up in the previous run's records.
     * Returns false only when a record with the same decoded name has the same size and
     * last-modified time as fileConnection. A differing field, no record, or any exception (such
     * as a null crcInput when no record file exists) returns true.
     */
    private boolean isFileModified(final String fileFullName, final FileConnection fileConnection) {
        try {
            // Closing and reopening starts reading again at the first record, since earlier calls
            // left the stream somewhere in the file.
            this.crcInput.close();
            this.crcInput = this.crcFile.openDataInputStream();
            while (this.crcInput.available() > 0) {
                // The lookup stops at the first matching name, so when replaceCrcDatabase places
                // newer records first, older entries for the same file are never read.
                if (fileFullName.equals(NameCodec.decode(this.crcInput.readUTF()))) {
                    if (fileConnection.fileSize() != this.crcInput.readLong()) {
                        return true;
                    }
                    if (fileConnection.lastModified() != this.crcInput.readLong()) {
                        return true;
                    }
                    return false;
                }
                else {
                    // Skips the size and time of a record that does not match, so reading stays
                    // aligned on record boundaries.
                    this.crcInput.readLong();
                    this.crcInput.readLong();
                }
            }
            // Only reached once the loop ends with available at 0, so a name with no record gives
            // true.
            if (this.crcInput.available() <= 0) {
                return true;
            }
            return false;
        }
        catch (Exception err) {
            return true;
        }
    }

    
    /**
     * Merges this run's records from crctemp with the previous ones into a new hidden "crc" file;
     * with no earlier crc file, crctemp is just renamed to crc. Any failure is swallowed and
     * leaves the files as they stood at that point.
     */
    private void replaceCrcDatabase() {
        if (!this.crcFile.exists()) {
            try {
                this.crcTempFile.rename("crc");
                this.crcTempFile.close();
                this.crcInput.close();
                this.crcFile.close();
                return;
            }
            catch (Exception ex2) {
                System.gc();
                return;
            }
        }
        try {
            // Closing crcTempOutput before crctemp is read back makes every record written during
            // the loop visible to the reader below.
            this.crcInput.close();
            this.crcTempOutput.close();
            // The old file is moved aside so the name crc is free for the merged result.
            this.crcFile.rename("crctmp");
            this.crcFile.close(); // MicroEmulator's rename leaves the connection on the old name
            this.crcFile = (FileConnection)Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "crctmp");

            
            final String crcFName = Main.m.scannerCanvas.workingFolder + "crc";
            final FileConnection fconn = (FileConnection)Connector.open("file:///" + crcFName);
            if (fconn.exists()) {
                fconn.delete();
            }

            
            fconn.create();
            final DataOutputStream tempOut = fconn.openDataOutputStream();

            // new records from this session first, then the old ones
            final DataInputStream sourceIn = this.crcTempFile.openDataInputStream();
            // Records are copied field by field as UTF, long, long. Putting this run's records
            // first keeps them ahead of any older entry for the same file, which isFileModified
            // relies on.
            while (sourceIn.available() > 0) {
                tempOut.writeUTF(sourceIn.readUTF());
                tempOut.writeLong(sourceIn.readLong());
                tempOut.writeLong(sourceIn.readLong());
            }
            this.crcInput.close();
            this.crcInput = this.crcFile.openDataInputStream();
            while (this.crcInput.available() > 0) {
                tempOut.writeUTF(this.crcInput.readUTF());
                tempOut.writeLong(this.crcInput.readLong());
                tempOut.writeLong(this.crcInput.readLong());
            }

            
            // Both source files are deleted once their records have been copied.
            sourceIn.close();
            this.crcTempFile.delete();
            this.crcTempFile.close();
            this.crcInput.close();
            this.crcFile.delete();
            this.crcFile.close();
            tempOut.close();
            // Hidden like crctemp.
            fconn.setHidden(true);
            fconn.close();
        }
        catch (Exception ex) {
            System.gc();
        }
    }

    
    /**
     * Runs one full scan: prepare the signature database, open the record files, open the log,
     * list and scan the files, close the log and the database, then merge the records.
     */
    public final void runScan() {
        // The database is unpacked from the bundled "/db" resource into extractOutput only when
        // SignatureDatabase asks for it; finishExtraction is called in either case.
        if (this.signatures.needsExtraction()) {
            try {
                System.gc();
                final InputStream localIn = this.signatures.getClass().getResourceAsStream("/db");
                final byte[] localBuf = new byte[8192];
                int localSize = 0;
                while ((localSize = localIn.read(localBuf)) != -1) {
                    this.signatures.extractOutput.write(localBuf, 0, localSize);
                }
                if (localIn != null) {
                    localIn.close();
                }
            }
            catch (Exception ex) {
                System.gc();
            }
        }
        this.signatures.finishExtraction();
        try {
            // The extracted database is then opened from the working folder and handed to
            // signatures, which reads it through dbInput.
            this.signatures.dbFile = (FileConnection)Connector.open("file:///" + Main.m.scannerCanvas.workingFolder + "db");
            this.signatures.dbInput = this.signatures.dbFile.openDataInputStream();
        }
        catch (Exception ex2) {
            System.gc();
        }

        try {
            final String crcTempFileName = Main.m.scannerCanvas.workingFolder + "crctemp";
            // crctemp is recreated for every run, so records left by an earlier interrupted run
            // are discarded.
            final FileConnection fc = this.crcTempFile = (FileConnection)Connector.open("file:///" + crcTempFileName);
            if (fc.exists()) {
                fc.delete();
            }

            fc.create();


            fc.setHidden(true);
            this.crcTempOutput = fc.openDataOutputStream();
        }
        catch (Exception ex3) {
            System.gc();
        }
        
        {
            final String crcDatabaseFileName = Main.m.scannerCanvas.workingFolder + "crc";

            try {
                // If crc does not exist yet, opening its stream throws and crcInput stays null,
                // and isFileModified then treats every file as changed.
                this.crcFile = (FileConnection)Connector.open("file:///" + crcDatabaseFileName);
                this.crcInput = this.crcFile.openDataInputStream();
            }
            catch (Exception ex3) {
                System.gc();
            }
        }
        
        System.gc();
       
        if (Main.m.scannerCanvas.logEnabled) {

            
            try {
                final Calendar cal = Calendar.getInstance();
                int d = cal.get(Calendar.DATE);
                int m = cal.get(Calendar.MONTH);
                int y = cal.get(Calendar.YEAR);
                int h = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);
                // The name joins the time fields without padding or separators, and MONTH here is
                // zero-based, unlike the month + 1 used in the messages.
                final String logFileName = Main.m.scannerCanvas.workingFolder + "log_" + d + m + y + "_" + h + min + sec + ".txt";
                final FileConnection logConn = this.logFile = (FileConnection)Connector.open("file:///" + logFileName);
                if (logConn.exists()) {
                    logConn.delete();
                }
                logConn.create();
                this.logOutput = logConn.openDataOutputStream();
            }
            catch (Exception err) {
                System.gc();
            }
        }
              
        final Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        logMessage(day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " Начало работы.Получение списка файлов");
        
        String[] filesToScan = FileLister.listFiles();
        logMessage(System.getProperty("microedition.platform") + " Всего найдено " + filesToScan.length + " файл(ов)");
        for (int i = 0; i < filesToScan.length; ++i) {
            final Calendar cal2 = Calendar.getInstance();
            day = cal2.get(Calendar.DATE);
            month = cal2.get(Calendar.MONTH);
            year = cal2.get(Calendar.YEAR);
            hour = cal2.get(Calendar.HOUR_OF_DAY);
            minute = cal2.get(Calendar.MINUTE);
            second = cal2.get(Calendar.SECOND);
            
            try {
                final FileConnection fcon = (FileConnection)Connector.open("file:///" + filesToScan[i]);
                // Quarantined files and everything in the scanner's own working folder (database,
                // records, logs, backups) are skipped, so the scan never reads its own output.
                if (!filesToScan[i].endsWith(".karantin") && !filesToScan[i].startsWith(Main.m.scannerCanvas.workingFolder)) {
                    
                    
                    // An unchanged file is only reported as OK and gets no new record; its old
                    // record survives through the merge in replaceCrcDatabase.
                    if (isFileModified(filesToScan[i], fcon)) {
                        InputStream input = fcon.openInputStream();
                        boolean scanned = false;
                        try {
                            System.gc();
                            // First attempt: read the file as an archive and scan each entry,
                            // passing reader itself to scanStream as the entry's input.
                            final ArchiveReader reader = new ArchiveReader(input);
                            
                            
                            try {
                                ArchiveEntry entry;
                                while ((entry = reader.nextEntry()) != null) {
                                    final Calendar calendar = Calendar.getInstance();
                                    day = calendar.get(Calendar.DATE);
                                    month = calendar.get(Calendar.MONTH);
                                    year = calendar.get(Calendar.YEAR);
                                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                                    minute = calendar.get(Calendar.MINUTE);
                                    second = calendar.get(Calendar.SECOND);
                                    
                                    final String entryName = entry.getName();
                                    // Names ending in a slash are folder entries with no content.
                                    if (entryName.endsWith("/")) {
                                        continue;
                                    }
                                    
                                    // The size is printed as whole kB, a comma, then the leftover
                                    // bytes: 5000 bytes gives "4,904 kB", since 5000/1024 = 4 and
                                    // 5000%1024 = 904.
                                    final int uncompressedSize = (int)entry.getSize();
                                    
                                    if (scanStream(reader)) {
                                        this.infected = true;
                                        
                                        String virusFound = "";
                                        if (this.threatKind == -1) {
                                            virusFound = this.signatures.lastVirusName;
                                        }
                                        else if (this.threatKind == 0) {
                                            virusFound = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                        }
                                        else if (this.threatKind == 1) {
                                            virusFound = "Внимание,в коде обнаружен метод отправки СМС!";
                                        }
                                        else if (this.threatKind == 2) {
                                            virusFound = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                        }
                                        // Progress uses the zero-based index: index 3 of 8 files
                                        // shows "3/8 (37%)", because 300/8 truncates to 37.
                                        logMessage(i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + uncompressedSize / 1024 + "," + uncompressedSize % 1024 + " kB " + filesToScan[i] + "/" + entryName + " - " + virusFound + "");
                                    }
                                    else {
                                        Main.m.scannerCanvas.setStatusText("" + i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + uncompressedSize / 1024 + "," + uncompressedSize % 1024 + " kB " + filesToScan[i] + "/" + entryName + " - OK");
                                    }
                                    // Set only after an entry was processed, so a file that is not
                                    // an archive, or an archive holding only folders, leaves it
                                    // false.
                                    scanned = true;
                                    System.gc();
                                }
                            }
                            catch (Exception ex) {
                                System.gc();
                            }
                            reader.close();
                        }
                        catch (Exception ex) {
                            System.gc();
                        }
                        try {
                            input.close();
                            // Each attempt reopens the file because the previous reader has
                            // consumed the stream.
                            input = fcon.openInputStream();
                            // a bzip2 stream starts with "BZ"
                            if (input.read() != 66) {
                                throw new Exception();
                            }
                            if (input.read() != 90) {
                                throw new Exception();
                            }
                            // reader2 receives the stream after the two magic bytes have already
                            // been read.
                            final Bzip2Reader reader2 = new Bzip2Reader(input);
                            
                            
                            // Marked before scanning, so any file that passes the magic check
                            // skips the fallbacks below, even if decompression then fails.
                            scanned = true;
                            if (scanStream(reader2)) {
                                this.infected = true;
                                String virusFound = "";
                                if (this.threatKind == -1) {
                                    virusFound = this.signatures.lastVirusName;
                                }
                                if (this.threatKind == 0) {
                                    virusFound = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                }
                                else if (this.threatKind == 1) {
                                    virusFound = "Внимание,в коде обнаружен метод отправки СМС!";
                                }
                                else if (this.threatKind == 2) {
                                    virusFound = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                }
                                logMessage(i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - " + virusFound + "");
                            }
                            else {
                                Main.m.scannerCanvas.setStatusText("" + i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - OK");
                            }
                            System.gc();
                            System.gc();
                            reader2.close();
                        }
                        catch (Exception ex) {
                        }
                       
                        // Fallbacks only for files neither reader handled: first as a packed
                        // stream, then as raw bytes. Both run, and a hit from either sets
                        // infected.
                        if (!scanned) {
                            try {
                                input.close();
                                input = fcon.openInputStream();
                                final PackedStreamReader prd = new PackedStreamReader(input);
                                if (scanStream(prd)) {
                                    this.infected = true;
                                    String virusFound = "";
                                    if (this.threatKind == -1) {
                                        virusFound = this.signatures.lastVirusName;
                                    }
                                    else if (this.threatKind == 0) {
                                        virusFound = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                    }
                                    else if (this.threatKind == 1) {
                                        virusFound = "Внимание,в коде обнаружен метод отправки СМС!";
                                    }
                                    else if (this.threatKind == 2) {
                                        virusFound = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                    }
                                    logMessage(i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - " + virusFound + "");
                                }
                                else {
                                    Main.m.scannerCanvas.setStatusText("" + i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - OK");
                                }
                                System.gc();
                                System.gc();
                                prd.close();
                            }
                            catch (Exception ex) {}
                            try {
                                input.close();
                                input = fcon.openInputStream();
                                if (scanStream(input)) {
                                    this.infected = true;
                                    String virusFound = "";
                                    if (this.threatKind == -1) {
                                        virusFound = this.signatures.lastVirusName;
                                    }
                                    else if (this.threatKind == 0) {
                                        virusFound = "Внимание,файл содержит код,который может нанести вред системным файлам телефона!";
                                    }
                                    else if (this.threatKind == 1) {
                                        virusFound = "Внимание,в коде обнаружен метод отправки СМС!";
                                    }
                                    else if (this.threatKind == 2) {
                                        virusFound = "STANDARD-ANTIVIRUS-TEST-FILE!";
                                    }
                                    logMessage(i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - " + virusFound + "");
                                }
                                else {
                                    Main.m.scannerCanvas.setStatusText("" + i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - OK");
                                }
                                
                                System.gc();
                            }
                            catch (Exception ex) {}
                        }
                        System.gc();
                        input.close();
                        
                        
                        // infected gathers hits from every attempt made on this file.
                        if (this.infected) {
                            // dangerAction 0 deletes and 1 renames to the name plus ".karantin" in
                            // the same folder; any other value leaves the file in place after
                            // logging.
                            if (Main.m.scannerCanvas.dangerAction == 0 && !filesToScan[i].endsWith(".karantin")) {
                                boolean copied = true; // no copy, no delete
                                // With backup on, the copy goes to "backup_" plus the file name
                                // plus ".karantin" in the working folder, and copied takes its
                                // result; with backup off, copied stays true.
                                if (Main.m.scannerCanvas.backupEnabled) {
                                    final String fname = filesToScan[i];
                                    // Takes the text after the last slash, so "a/b/c.jar" gives
                                    // "c.jar".
                                    final String backupFileName = fname.substring(fname.lastIndexOf('/') + 1, fname.length());
                                    copied = copyFile(filesToScan[i], Main.m.scannerCanvas.workingFolder + "backup_" + backupFileName + ".karantin");
                                    if (copied) {
                                        logMessage("Создание копии файла");
                                    }
                                }
                                if (copied) {
                                    fcon.setWritable(true);
                                    fcon.delete();
                                    logMessage("Файл удален");
                                }
                            }
                            else if (Main.m.scannerCanvas.dangerAction == 1 && !filesToScan[i].endsWith(".karantin")) {
                                final String fname2 = filesToScan[i];
                                final String fName = fname2.substring(fname2.lastIndexOf('/') + 1, fname2.length());
                                fcon.rename(fName + ".karantin");
                            }
                            this.infected = false;
                        }
                        // A deleted file gets no record, so it is treated as new if it appears
                        // again.
                        if (fcon.exists()) {

                            final String fullName = filesToScan[i];
                            final long size = fcon.fileSize();
                            final long lastModified = fcon.lastModified();
                            
                            try {
                                // The layout must match what isFileModified and replaceCrcDatabase
                                // read: encoded name, then size, then last-modified time.
                                this.crcTempOutput.writeUTF(NameCodec.encode(fullName));
                                this.crcTempOutput.writeLong(size);
                                this.crcTempOutput.writeLong(lastModified);
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else {
                        Main.m.scannerCanvas.setStatusText("" + i + "/" + filesToScan.length + " (" + i * 100 / filesToScan.length + "%) " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second + " " + (int)fcon.fileSize() / 1024 + "," + (int)fcon.fileSize() % 1024 + " kB " + filesToScan[i] + " - OK");
                    }
                }
                // Closed only on the normal path; an exception goes to the catch below and the
                // loop moves on to the next file.
                fcon.close();
            }
            catch (Exception ex2) {
                System.gc();
            }
        }
        System.gc();
        final Calendar cal2 = Calendar.getInstance();
        day = cal2.get(Calendar.DATE);
        month = cal2.get(Calendar.MONTH);
        year = cal2.get(Calendar.YEAR);
        hour = cal2.get(Calendar.HOUR_OF_DAY);
        minute = cal2.get(Calendar.MINUTE);
        second = cal2.get(Calendar.SECOND);
        logMessage("Сессия закрыта " + day + "/" + (month + 1) + "/" + year + " " + hour + ":" + minute + ":" + second);
       
        if (Main.m.scannerCanvas.logEnabled) {
            
            try {
                this.logOutput.close();
                this.logFile.close();
            }
            catch (Exception ex5) {
                System.gc();
            }
        }
        try {
            this.signatures.dbInput.close();
            this.signatures.dbFile.close();
        }
        catch (Exception ex4) {
            System.gc();
        }
        
        // Must come last, because it closes crcInput and crcTempOutput, which the loop above still
        // uses.
        replaceCrcDatabase();
    }

    
    /**
     * Shows the message on the status line and, with logging on, appends it to the log prefixed by
     * the current free memory.
     */
    private void logMessage(final String message) {
        final String messageTemp = " " + message;
        Main.m.scannerCanvas.setStatusText(messageTemp);
        final String messageTemp2 = "Свободно памяти " + (int)Runtime.getRuntime().freeMemory() + " " + messageTemp + "\n\n";
        if (Main.m.scannerCanvas.logEnabled) {
            try {
                // The array is one byte shorter than the text, which drops the last of the two
                // newlines, so each entry ends with a single newline.
                final byte[] messageBytes = new byte[messageTemp2.length() - 1];
                for (int i = 0; i < messageBytes.length; ++i) {
                    char symbol;
                    // Cyrillic characters are mapped to single-byte codes
                    if ((symbol = messageTemp2.charAt(i)) > 'ÿ') {
                        messageBytes[i] = (byte)(symbol - '\u0350');
                    }
                    else {
                        messageBytes[i] = (byte)symbol;
                    }
                    if (symbol == '\n') {
                        messageBytes[i] = 10;
                    }
                }
                this.logOutput.write(messageBytes, 0, messageBytes.length);
            }
            catch (Exception err) {
                System.gc();
            }
        }
    }
}
