/*
 * Reads a whole file into memory and decrypts it with JNCryptor's AES-256 format using a fixed
 * password. decryptAudioFile calls convertFileToByteArray, which returns null for a missing file
 * or a read error, and read copies the file stream through a buffer sized to the file. A read
 * failure or a decryption failure gives null, not an exception.
 */
package belrevik.influxaudiobook.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class DecryptAudioFile {

    public static byte[] decryptAudioFile(String sfilePath){
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] cipherText = convertFileToByteArray(sfilePath);
        if (cipherText == null) {
            return null;
        }
        byte[] plainText = null;
        try {
            // A CryptorException from a failed decryption is printed, and plainText stays null.
            plainText = cryptor.decryptData(cipherText, "AUDIO_PASSWORD_PLACEHOLDER".toCharArray());
        } catch (CryptorException e) {
            e.printStackTrace();
        }
        return plainText;
    }

    private static byte[] convertFileToByteArray (String sfilePath){
        File file = new File(sfilePath);
        if(file.exists()){
            long lengthFile = file.length();
            try {
                return read(file, lengthFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static byte[] read(File file, long lengthFile) throws IOException {
        // Sizes above Integer.MAX_VALUE do not fit in the int; the buffer size only sets the chunk
        // size, because the loop reads until the end of the stream.
        int lengthFileInt = (int) lengthFile;
        // A zero-length buffer would make read() return 0 forever
        byte[] buffer = new byte[Math.max(lengthFileInt, 1)];
        InputStream iss = null;
        ByteArrayOutputStream ous = null;
        try{
            ous = new ByteArrayOutputStream();
            iss = new FileInputStream(file);

            int read = 0;
            while((read = iss.read(buffer)) != -1){
                ous.write(buffer, 0 , read);
            }

        }finally{
            if(ous != null){
                try {
                    ous.close();
                } catch (IOException e) {
                }
            }
            if(iss != null){
                try {
                    iss.close();
                } catch (IOException e) {
                }
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
        // finally block.
        return ous.toByteArray();
    }
}
