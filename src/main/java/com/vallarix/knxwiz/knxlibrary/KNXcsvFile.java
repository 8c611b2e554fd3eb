package com.vallarix.knxwiz.knxlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.vallarix.knxwiz.common.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Line-based access to one CSV file, opened either for reading or for writing, never both. The
 * mode is fixed at construction.
 */
class KNXcsvFile {
    /**
     * Set by the constructor for this file only, so a later resetReader reopens it the same way.
     */
    public String encoding; // decides the encoding to be used to write / read from files
    private final String TAG = "knxLibrary - KNXcsvFile";
    /**
     * Set only in folder-and-name mode; stays null when the file is reached through a Uri.
     */
    private File actualFile = null; // reference to the file object

    private static final class exceptions {
        static final String FILE_NOT_FOUND = "File not found";
        static final String FILE_ALREADY_EXIST = "File already exists";
        static final String FAILED_TO_OPEN_DB_WRITER = "Failed to open a dbWriter on the file";
        static final String FAILED_TO_OPEN_DB_READER = "Failed to open a dbReader on the file";
        static final String FAILED_TO_CREATE_FILE_OBJECT = "Failed to create file object";
        static final String FAILED_TO_CREATE_FILE = "Failed to create file in external storage";
    }

    private Context context; // context needed for the Uri to work
    private Uri fileUri; // Uri of the file
    private String fileFolder; // name of the folder where the file is located
    private String fileName; // name of the file
    private boolean openWritable; // flag to know if the object has been opened in writable mode
    //reference to a writer object (if openWritable is TRUE), or reader object (if openWritable is FALSE)
    private FileOutputStream writerObject = null;
    private BufferedReader readerObject = null;

    /**
     * KNXcsvFile constructor - only called from the /knxlibrary package itself (behaves as 'hidden')
     * Will take a Uri and a writable boolean to specify what to do with and where to get the File it is managing
     *
     * @param context    context for the Uri to work
     * @param fileUri    Uri of the file object
     * @param isWritable if TRUE opens the file as writable. Otherwise, opens the file as static / read-only
     * @throws Exception if anything goes wrong when opening the file
     */
    KNXcsvFile(Context context, Uri fileUri, boolean isWritable, String newEncoding) throws Exception {
        Common.log(5, TAG, "KNXcsvFile: started 2");
        this.context = context;
        this.fileUri = fileUri;
        this.openWritable = isWritable;
        this.fileName = fileUri.getLastPathSegment();
        // The folder is the path minus its last segment, keeping the trailing slash:
        // "/docs/scenes.csv" with segment "scenes.csv" gives "/docs/".
        this.fileFolder = fileUri.getPath().substring(0, fileUri.getPath().length() - this.fileName.length());
        encoding = newEncoding;
        // A null encoding falls back to UTF-8. An unknown name is only rejected when the reader is
        // created.
        if (encoding == null)
            encoding = "UTF-8"; //default encoding

        // The stream is opened right away, so a failed open surfaces as an exception from the
        // constructor.
        if (openWritable) {
            Common.log(5, TAG, "KNXcsvFile: will start in WRITE mode");
            startupWriter();
        } else {
            Common.log(5, TAG, "KNXcsvFile: will start in READ mode");
            startupReader();
        }
        Common.log(5, TAG, "KNXcsvFile: finished");
    }

    /**
     * KNXcsvFile constructor through folder name and file name
     *
     * @param context    context for the Uri to work
     * @param fileFolder name of the folder where the file is located
     * @param fileName   name of the file
     * @param isWritable if TRUE opens the file as writable. Otherwise, opens the file as static / read-only
     * @throws Exception if anything goes wrong when opening the file
     */
    KNXcsvFile(Context context, String fileFolder, String fileName, boolean isWritable, String newEncoding) throws Exception {
        Common.log(5, TAG, "KNXcsvFile: started 1");
        this.context = context;
        this.fileFolder = fileFolder;
        // fileUri stays null here, which makes startupReader and startupWriter take the File-based
        // path.
        this.fileName = fileName;
        this.openWritable = isWritable;
        encoding = newEncoding;
        if (encoding == null)
            encoding = "UTF-8"; //default encoding

        if (openWritable) {
            Common.log(5, TAG, "KNXcsvFile: will starte in WRITE mode");
            startupWriter();
        } else {
            Common.log(5, TAG, "KNXcsvFile: will starte in READ mode");
            startupReader();
        }
        Common.log(5, TAG, "KNXcsvFile: finished");
    }

    /**
     * this function will allocate a reader object in order to read the file contents
     *
     * @throws Exception if anything goes wrong
     */
    private void startupReader() throws Exception {
        String tag = "startupReader";
        Common.log(5, TAG, tag + ": started");
        // The branch depends only on whether a Uri was given, so resetReader reopens through the
        // same source as the first open.
        if (fileUri == null)
            startupReaderWithoutUri();
        else
            startupReaderWithUri();
        Common.log(5, TAG, tag + ": finished");
    }

    private void startupReaderWithUri() throws Exception {
        String tag = "startupReaderWithUri";
        InputStream inputStream;
        Reader streamReader;
        Common.log(5, TAG, tag + ": started");

        // try to create the reader
        try {
            // requesting inputStream from the Uri
            Common.log(5, TAG, tag + ": will open inputStream");
            // A null stream from the resolver counts as a missing file.
            inputStream = context.getContentResolver().openInputStream(fileUri);
            if (inputStream == null) {
                Common.log(3, TAG, tag + ": file not found");
                throw new Exception(exceptions.FILE_NOT_FOUND);
            }

            // creating the streamReader from the inputStream (2 layers of abstraction needed)
            Common.log(5, TAG, tag + ": will open reader with encoding '" + encoding + "'");
            // An unsupported encoding name throws here and is caught below.
            streamReader = new InputStreamReader(inputStream, encoding);

            // Creating the read with the streamReader
            Common.log(5, TAG, tag + ": reader created successfully");
            readerObject = new BufferedReader(streamReader);
        } catch (Exception e) {
            // Every exception raised in the try above, including the not-found one, reaches
            // callers as FAILED_TO_OPEN_DB_READER.
            Common.log(1, TAG, tag + ": ERROR, couldn't open readerObject - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_OPEN_DB_READER);
        }
        Common.log(5, TAG, tag + ": finished");
    }

    private void startupReaderWithoutUri() throws Exception {
        String tag = "startupReaderWithoutUri";
        Reader streamReader;
        int fileState;

        Common.log(5, TAG, tag + ": started");
        // try to create the file instance
        try {
            actualFile = new File(fileFolder, fileName); // creating the file object
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't create file object - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_CREATE_FILE_OBJECT);
        }

        // file object allocated successfully
        fileState = checkFileState(actualFile);
        // checkFileState gives 0 when storage is unavailable, so unmounted storage is reported as
        // FILE_NOT_FOUND, the same as a missing file.
        if (fileState <= 0) {
            Common.log(3, TAG, tag + ": file not found");
            throw new Exception(exceptions.FILE_NOT_FOUND);
        }

        // file exists - opening access to the file
        try {
            // creating the streamReader from the file (2 layers of abstraction needed)
            Common.log(5, TAG, tag + ": will open reader with encoding '" + encoding + "'");
            streamReader = new InputStreamReader(new FileInputStream(actualFile), encoding);

            // Creating the read with the streamReader
            Common.log(5, TAG, tag + ": reader created successfully");
            readerObject = new BufferedReader(streamReader);
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't open readerObject - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_OPEN_DB_READER);
        }
        Common.log(5, TAG, tag + ": finished");
    }

    /**
     * this function will allocate a writer object in order to write to the file
     *
     * @throws Exception if anything goes wrong
     */
    private void startupWriter() throws Exception {
        String tag = "startupWriter";

        Common.log(5, TAG, tag + ": started");

        if (fileUri == null) {
            startupWriterWithoutUri();
        } else {
            startupWriterWithUri();
        }

        Common.log(5, TAG, tag + ": finished");
    }

    private void startupWriterWithUri() throws Exception {
        String tag = "startupWriterWithUri";
        ParcelFileDescriptor fileDescriptor;

        Common.log(5, TAG, tag + ": started");

        try {
            // requesting a file descriptor from the Uri
            Common.log(5, TAG, tag + ": will open inputStream");
            fileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "wt");
            if (fileDescriptor == null) {
                Common.log(3, TAG, tag + ": file not found");
                throw new Exception(exceptions.FILE_NOT_FOUND);
            }

            // creating the writer from the file descriptor
            Common.log(5, TAG, tag + ": will open reader with encoding '" + encoding + "'");
            writerObject = new FileOutputStream(fileDescriptor.getFileDescriptor());
        } catch (FileNotFoundException e) {
            // Only a FileNotFoundException from the resolver maps to FILE_NOT_FOUND. The null case
            // above is a plain Exception and becomes FAILED_TO_OPEN_DB_WRITER in the next catch.
            Common.log(3, TAG, tag + ": file not found");
            throw new Exception(exceptions.FILE_NOT_FOUND);
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't open writerObject - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_OPEN_DB_WRITER);
        }
        Common.log(5, TAG, tag + ": finished");
    }

    private void startupWriterWithoutUri() throws Exception {
        String tag = "startupWriterWithoutUri";
        int fileState;

        Common.log(5, TAG, tag + ": started");

        // try to create the file instance
        try {
            actualFile = new File(fileFolder, fileName); // creating the file object
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't create file object - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_CREATE_FILE_OBJECT);
        }

        // file object allocated successfully
        fileState = checkFileState(actualFile);
        // In this mode an existing file is never written over. Unavailable storage (0) is refused
        // with the same message.
        if (fileState >= 0) { // file already exists (1 or 2) or external storage is not available (0)
            throw new Exception(exceptions.FILE_ALREADY_EXIST);
        } else if (fileState == -2) { // file does not exist, but we've got external storage that can write
            try {
                // creating the file in storage
                actualFile.createNewFile();
                Common.log(5, TAG, tag + ": file did not exist and was created");
            } catch (IOException e) {
                Common.log(1, TAG, tag + ": ERROR, couldn't create new file - " + e.getMessage() + "\n");
                throw new Exception(exceptions.FAILED_TO_CREATE_FILE);
            }
        }

        // opening access to the file
        try {
            writerObject = new FileOutputStream(actualFile);
        } catch (IOException e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't open writerObject - " + e.getMessage() + "\n");
            throw new Exception(exceptions.FAILED_TO_OPEN_DB_WRITER);
        }
        Common.log(5, TAG, tag + ": finished");
    }

    /**
     * will close any active reader and / or writer object but don't alter the file object
     */
    public void close() {
        // verify if the reader is active, and close it
        if (readerObject != null) {
            // Each stream closes on its own, so a failure on one does not stop the other. The
            // fields are not cleared, and the File object is kept.
            try {
                readerObject.close();
            } catch (IOException e) {
                Common.log(1, TAG, "close: ERROR, couldn't close readerObject - " + e.getMessage() + "\n");
            }
        }

        // verify if the writer is active, and close it
        if (writerObject != null) {
            try {
                writerObject.close();
            } catch (IOException e) {
                Common.log(1, TAG, "close: ERROR, couldn't close writerObject - " + e.getMessage() + "\n");
            }
        }
    }

    /**
     * this function will return a File object to the file being manipulated
     *
     * @return if this object was opened through a folder and file name, it returns the File object created for it.
     *         Otherwise, it will return 'null'
     */
    File getFileObject() {
        return actualFile;
    }

    /**
     * this function will return the number of rows in the file, by reading the file contents
     *
     * @return returns -1 if reading from the file fails
     *         otherwise returns the number of lines found in the file (0 on empty file)
     */
    long getNumberOfLines() {
        String tag = "getNumberOfLines";
        long cntr = 0;
        String line;

        if (readerObject != null) {
            // Counting needs its own pass from the start. The reader is reset before and after, so
            // any read position a caller had is lost and the next readLine returns the first line.
            resetReader();

            while (true) {
                try {
                    line = readerObject.readLine();
                } catch (IOException e) {
                    Common.log(1, TAG, tag + ": ERROR, couldn't read line with dbReader - " + e.getMessage() + "\n");
                    return -1; // returning error, as can't know how many rows the file has
                }
                // Every line counts, empty or not. A final line without a newline still counts,
                // e.g. "a\nb" gives 2.
                if (line != null)
                    cntr++; // valid line
                else
                    break; // reached end of file
            }
            resetReader();
        } else {
            Common.log(1, TAG, tag + ": ERROR, dbReader not available\n");
            cntr = -1;
        }
        return cntr;
    }

    /**
     * this function will write the inputted line to the file, as the next line
     *
     * @param lineToWrite line to write to the file
     * @return true when the line was written, false otherwise
     */
    boolean writeLine(String lineToWrite) {
        String tag = "writeLine";

        if (writerObject != null) {
            try {
                // Each call appends exactly one line ending in "\n".
                writerObject.write((lineToWrite + "\n").getBytes(encoding));
                writerObject.flush();
                return true;
            } catch (IOException e) {
                Common.log(1, TAG, tag + ": ERROR, couldn't write to writerObject - " + e.getMessage() + "\n");
            }
        } else {
            // On a read-mode instance this logs and returns false; nothing is written and no
            // exception is raised.
            Common.log(1, TAG, tag + ": ERROR, dbWriter not available\n");
        }
        return false;
    }

    /**
     * this function will read the next line from the file
     * if the end of the file is reached or reading fails, will return 'null'
     * if a line is read successfully, will return the line
     *
     * @return if successful, returns the text read as a String
     */
    String readLine() {
        String tag = "readLine";
        String line;

        try {
            // On a write-mode instance readerObject is null. The resulting exception is caught, so
            // this returns null just as at end of file.
            line = readerObject.readLine();
            Common.log(10, TAG, tag + ": read '" + line + "'");
        } catch (Exception e) {
            Common.log(1, TAG, tag + ": ERROR, couldn't read line with dbReader - " + e.getMessage() + "\n");
            line = null;
        }

        return line;
    }

    /**
     * takes the reader back to the 0 position and will start reading at the start of the document
     */
    void resetReader() {
        String tag = "resetReader";

        if (readerObject != null) {
            // closing the current reader
            try {
                readerObject.close();
            } catch (IOException e) {
                Common.log(1, TAG, tag + ": ERROR, couldn't close dbReader - " + e.getMessage() + "\n");
                return;
            }

            // opening the reader again
            try {
                startupReader();
            } catch (Exception e) {
                // If reopening fails, readerObject still refers to the closed reader, so later
                // reads return null.
                Common.log(1, TAG, tag + ": ERROR, reopen dbReader - " + e.getMessage() + "\n");
            }
        } else {
            Common.log(1, TAG, tag + ": ERROR, dbReader not available\n");
        }
    }

    /**
     * will return the status of the inputted file regarding existence and access ability
     *
     * @param dbFile reference to the file to check (through the File object)
     * @return an integer indicating the file status as follows:
     *         0 - external storage cannot be accessed
     *         1 - file exists and external storage is read-only
     *         2 - file exists and external storage can be written
     *         -1 - file does not exist and external storage is read-only
     *         -2 - file does not exist, but external storage can be written
     */
    private int checkFileState(File dbFile) throws Exception {
        // Storage state is checked before the file, so unmounted storage returns 0 even if the
        // file exists.
        String sdState = Environment.getExternalStorageState();
        boolean mExternalStorageWritable;

        // check SD card state
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            // We can read and write the media
            mExternalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
            // We can only read the media
            mExternalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return 0;
        }
        Common.log(5, TAG, "checkIfFileState: will test file on path '" + dbFile.getAbsolutePath() + "'");
        // The sign carries existence and doubling carries writability. An existing file on
        // writable storage gives 1*2=2, and a missing one gives -1*2=-2; read-only storage leaves
        // 1 or -1.
        int result = -1;
        if (dbFile.exists()) {
            result = 1;
        }

        if (mExternalStorageWritable) {
            result *= 2;
        }
        return result;
    }
}
