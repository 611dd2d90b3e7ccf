/*
 * Keeps a DES key in a serialized keystore file in the app's folder on external storage, and uses
 * it to encrypt and decrypt streams and files with DES/CBC/PKCS5Padding and a fixed IV. The
 * constructor creates the folder and then calls call(), which loads the key or makes and saves a
 * new one, then sets up the two cipher fields that every encrypt and decrypt method reads. The
 * file-based overloads open streams and hand them to the stream-based ones. getImageFromWeb
 * downloads a page image, encrypts it into the Quran directory and reads it back through
 * getImageFromSD, which decrypts and decodes it. When the image cannot be written there, the
 * download is decoded directly instead.
 */
package com.belbezo.android.alqurancordoba.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.belbezo.android.alqurancordoba.business.Keystore;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.fenvibex.android.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Encryption {
	/**
	 * Set by call() to encrypt with the keystore key; every encrypt overload writes through it.
	 */
	private Cipher ecipher;

	/**
	 * Uses the same key and IV as ecipher, so data written by encrypt can be read back here.
	 */
	private Cipher dcipher;

	private static final String log_info = "log-info [Encryption]";
	/**
	 * The path parts are joined without separators, so DIRECTORY's leading and trailing slashes
	 * are what make BASE_DIR + DIRECTORY + FILENAME a valid path.
	 */
	private static String DIRECTORY = "/Android/data/com.belbezo.android.alqurancordoba/";
	private static String BASE_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private static String FILENAME = "keystore";
	/**
	 * Shared by both ciphers, because CBC needs the same IV to decrypt as to encrypt; eight bytes,
	 * the DES block size. Changing it makes files already written unreadable.
	 */
	private static byte[] iv = { (byte) 0xb2, (byte) 0x12, (byte) 0xd5,
			(byte) 0xb2, (byte) 0x44, (byte) 0x21, (byte) 0xc3, (byte) 0xc3 };

	public Encryption() {

		File dir = new File(BASE_DIR + DIRECTORY);
		Log.d(log_info, "check folder exist:"
				+ Environment.getExternalStorageDirectory() + DIRECTORY);
		if (!dir.exists()) {
			Log.d(log_info, "create folder:" + BASE_DIR + DIRECTORY);
			dir.mkdirs();
		}
		// Must run after the folder exists, because saveKey writes the keystore file inside it.
		call();
	}

	public SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("DES");
		generator.init(256);
		return generator.generateKey();
	}

	/**
	 * Writes a new DES key, wrapped in Keystore, over any existing keystore file. On an
	 * IOException the key is still returned but is not saved, so it lasts only for this instance.
	 */
	public Keystore saveKey() {
		Log.d(log_info, "generate key");
		Keystore ks = null;
		try {
			String filename = BASE_DIR + DIRECTORY + FILENAME;
			SecretKey key = KeyGenerator.getInstance("DES").generateKey();
			ks = new Keystore(key);
			// save Keystore key
			OutputStream file = new FileOutputStream(filename);
			OutputStream buffer = new BufferedOutputStream(file);
			ObjectOutput output = new ObjectOutputStream(buffer);
			try {
				output.writeObject(ks);
			} finally {
				output.close();
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			Log.d(log_info, ioe.getMessage());
		}

		return ks;
	}

	/**
	 * Reads back what saveKey wrote. A missing file or a rejected class throws IOException; a
	 * class that cannot be found is logged and gives null.
	 */
	public Keystore loadKey() throws IOException {
		Log.d(log_info, "load key");
		// deserialize the keystore
		String filename = BASE_DIR + DIRECTORY + FILENAME;
		Keystore ks = null;

		InputStream file = new FileInputStream(filename);
		InputStream buffer = new BufferedInputStream(file);
		// The resolveClass override checks every class in the stream before it is loaded, so any
		// type that isKeystoreClass rejects stops deserialization with InvalidClassException.
		ObjectInput input = new ObjectInputStream(buffer) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				Class<?> cl = super.resolveClass(desc);
				if (!isKeystoreClass(cl)) {
					throw new InvalidClassException(desc.getName(),
							"unexpected class in keystore");
				}
				return cl;
			}
		};

		try {
			ks = (Keystore) input.readObject();
		} catch (ClassNotFoundException cnf) {
			Log.d(log_info, cnf.getMessage());
		} finally {
			input.close();
		}
		
		return ks;
	}

	/**
	 * Array types are reduced to their element type, e.g. byte[][] becomes byte, which is
	 * primitive and passes. Key subtypes pass so that the key stored inside Keystore can resolve.
	 */
	private static boolean isKeystoreClass(Class<?> cl) {
		while (cl.isArray()) {
			cl = cl.getComponentType();
		}
		return cl.isPrimitive() || cl == Keystore.class || cl == String.class
				|| Key.class.isAssignableFrom(cl);
	}

	/**
	 * A missing keystore, or one that throws IOException while loading, leads to a fresh key.
	 * Files encrypted with the earlier key then no longer decrypt.
	 */
	public void call() {

		File file = new File(BASE_DIR + DIRECTORY, FILENAME);
		Keystore ks = null;
		Logger.log(this, "dir keystore=>" + BASE_DIR + DIRECTORY + FILENAME);
		if (!file.exists()) {
			Logger.log(this, "keystore not found");
			ks = saveKey();
		} else {
			try {
				ks = loadKey();
			} catch (IOException e) {
				e.printStackTrace();
				ks = saveKey();
			}
		}

		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

		// Cipher exceptions are logged and not thrown, so the constructor returns even if the
		// ciphers were not set up.
		try {
			ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

			ecipher.init(Cipher.ENCRYPT_MODE, ks.getKey(), paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, ks.getKey(), paramSpec);
		} catch (InvalidAlgorithmParameterException e) {
			Log.d(log_info,"Invalid Alogorithm Parameter:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			System.out.println("No Such Algorithm:" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			Log.d(log_info, "No Such Padding:" + e.getMessage());
		} catch (InvalidKeyException e) {
			Log.d(log_info, "Invalid Key:" + e.getMessage());
		}

	}

	/**
	 * The same string is both the read path and the name under the app folder, e.g. "page1.png"
	 * reads page1.png from the working directory and writes BASE_DIR + DIRECTORY + "page1.png".
	 */
	public void encrypt(String filename) throws IOException {

		InputStream in = new FileInputStream(filename);
		OutputStream out = new FileOutputStream(BASE_DIR + DIRECTORY + filename);

		encrypt(in, out);
	}

	public void encrypt(InputStream inputstream, String filename)
			throws IOException {

		OutputStream out = new FileOutputStream(BASE_DIR + DIRECTORY + filename);

		encrypt(inputstream, out);
	}

	/**
	 * A read or write that fails part way is thrown on, so the caller can drop the partial file.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException {
		// The input stream is left open for the caller, while out is closed through the cipher
		// stream.
		try {
			byte[] buf = new byte[1024];
			// Closing the CipherOutputStream writes the final padded block and closes the wrapped
			// stream; without that close the last block would be missing.
			out = new CipherOutputStream(out, ecipher);
			int numRead = 0;
			// read returns -1 only at end of stream, so a zero-length read just writes nothing and
			// the loop continues.
			while ((numRead = in.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}
			out.close();
		} catch (IOException e) {
			Log.d(log_info,"I/O Error:" + e.getMessage());
			throw e;
		}
	}

	public void decrypt(String filename, String filenameOut)
			throws FileNotFoundException {
		InputStream in = new FileInputStream(filename);

		OutputStream out = new FileOutputStream(filenameOut);

		decrypt(in, out);
	}

	public InputStream decrypt(String filename) throws IOException,
			FileNotFoundException {
		Logger.log(this, "file name to decrypt=>" + filename);
		InputStream in = new FileInputStream(filename);

		return decrypt(in);
	}

	/**
	 * Decrypts the whole input into memory and returns it as a byte-array stream. Memory use grows
	 * with the size of the cleartext, and both the source and the cipher stream are closed.
	 */
	public InputStream decrypt(InputStream in) throws IOException {

		int numRead = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];

		CipherInputStream cis = new CipherInputStream(in, dcipher);
		// Read in the decrypted bytes and collect the cleartext in memory
		while ((numRead = cis.read(buf)) > 0) {
			baos.write(buf, 0, numRead);
		}
		cis.close();
		in.close();

		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * I/O errors are logged rather than thrown, so callers get no signal that the output may be
	 * incomplete.
	 */
	public void decrypt(InputStream in, OutputStream out) {
		try {
			int numRead = 0;
			byte[] buf = new byte[1024];

			CipherInputStream cis = new CipherInputStream(in, dcipher);
			// Read in the decrypted bytes and write the cleartext to out
			while ((numRead = cis.read(buf)) > 0) {
				out.write(buf, 0, numRead);
			}
			cis.close();
			in.close();
			out.close();
		} catch (IOException e) {
			Log.d(log_info, "I/O Error:" + e.getMessage());
		}
	}

	/**
	 * Returns null when there is no Quran directory. Otherwise it decrypts the stored file, so
	 * only files written through encrypt decode to a Bitmap.
	 */
	public Bitmap getImageFromSD(String imageName) throws IOException,
			FileNotFoundException {
		Bitmap bmp = null;
		InputStream in = null;
		String location;

		if ((location = QuranUtils.getQuranDirectory()) == null)
			return null;

		in = decrypt(location + "/" + imageName);
		
		if (in != null)
			bmp = BitmapFactory.decodeStream(in);
		else {
			bmp = BitmapFactory.decodeFile(location + "/" + imageName);
			if (bmp == null)
				return null;
		}

		return bmp;

	}

	/**
	 * Downloads IMG_HOST + imageName, through the configured HTTP proxy when that setting is on.
	 * Returns null if the connection fails.
	 */
	public Bitmap getImageFromWeb(String imageName, int page) {
		Bitmap newImage = null;
		URL url;

		String imageURL = ApplicationConstants.IMG_HOST+ imageName;

		InputStream is = null;
		Log.d("quran_utils", "want to download: " + imageURL);
		try {
			url = new URL(imageURL);

			HttpURLConnection urlConnection = null;

			if (!QuranSettings.getInstance().isUseProxy()) {
				urlConnection = (HttpURLConnection) url.openConnection();
			} else {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						QuranSettings.getInstance().getHostname(),
						QuranSettings.getInstance().getPort()));

				// Authenticator.setDefault is process-wide, so the credentials go only to a proxy
				// challenge from the configured proxy host.
				Authenticator authenticator = new Authenticator() {

					// Captured once when the authenticator is built, so settings changed later
					// take effect only when another download installs a new authenticator.
					private String hostname = QuranSettings.getInstance()
							.getHostname();
					private String username = QuranSettings.getInstance()
							.getUsername();
					private String password = QuranSettings.getInstance()
							.getPassword();

					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY
								|| !hostname.equalsIgnoreCase(getRequestingHost())) {
							return null;
						}
						return (new PasswordAuthentication(username, password
								.toCharArray()));
					}
				};
				Authenticator.setDefault(authenticator);

				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			}

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);

			urlConnection.connect();
			is = urlConnection.getInputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		} catch (Exception e) {
			// newImage is still null here, so this ends the same way as the other failure
			// branches.
			return newImage;
		}

		// check if we should write to SD card
		String path = QuranUtils.getQuranDirectory();
		// failedToWrite is a shared flag. Once it is set, later downloads skip the SD card and
		// decode straight from the network stream.
		if (QuranUtils.failedToWrite) {
			newImage = BitmapFactory.decodeStream(is);
		} else {
			if (path != null) {
				path += "/" + imageName;

				// creating the quran folder fails! so lets write failed to true
				if (!QuranUtils.makeQuranDirectory()) {
					QuranUtils.failedToWrite = true;
					Log.d(log_info, "makeQuranDirectory()");
					newImage = BitmapFactory.decodeStream(is);
				} else {

					// try to write the image
					boolean outputOpened = false;
					try {
						FileOutputStream output = new FileOutputStream(path);
						outputOpened = true;
						encrypt(is, output);

						// Reading back the file just written checks that it decrypts, and it also
						// produces the Bitmap.
						newImage = getImageFromSD(imageName);
					} catch (Exception e) {
						Log.d("quran_utils", e.toString());

						// the output file could not be opened
						if (!outputOpened) {
							newImage = BitmapFactory.decodeStream(is);
						}
						else {
							// The partial file is deleted and writing is turned off before
							// retrying, so the recursive call takes the direct-decode branch and
							// downloads only once more.
							new File(path).delete();
							QuranUtils.failedToWrite = true;
							return getImageFromWeb(imageName, page);
						}
					}
				}
			} else
				newImage = BitmapFactory.decodeStream(is);
		}

		return newImage;
	}
}
