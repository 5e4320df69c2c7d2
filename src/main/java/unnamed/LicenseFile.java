/*
 * Reads a binary release file, from disk or from a URL, into version and licence fields. The file
 * is a sequence of records, each headed by an int type and an int length, and records of nonzero
 * type are skipped until the type-0 record. load reads the file twice: first to verify a checksum
 * over the type-0 body, then again from the start to parse the fields, because the stream cannot
 * rewind. The version getters hold meaningful values only after load returns true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LicenseFile
{
	public int majorVersion, minorVersion;
	public String licensee, organization,serialNumber, expiry;
	public URL dataUrl;

	/**
	 * Returns true only when the checksum matches and all fields were read; any IO failure,
	 * including reaching the end before a type-0 record, returns false.
	 */
	public boolean load(File configFile, boolean remote, URL url)
	{
		int format=0, length=0, counter, data, checksum;
		DataInputStream lineStream = null;

		try
		{
		    if (remote) {
		    	// The URL keeps the base URL's protocol, host and port and appends the file's path
		    	// to the base path, so a base of /app/ and lib/jwtrel.dat gives
		    	// /app/lib/jwtrel.dat.
		    	dataUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + configFile);
				InputStream inputStream = dataUrl.openStream();
		    	lineStream = new DataInputStream(inputStream);
		   	} else {
		    	lineStream = new DataInputStream(new FileInputStream(configFile));
		   	}

            format = lineStream.readInt();
			length = lineStream.readInt();

			// Skips the body of each record whose type is nonzero; length counts only the body,
			// not the two header ints.
			while ( format != 0 )
			{
				lineStream.skipBytes(length);
				format=lineStream.readInt();
		   		length=lineStream.readInt();
			}

			// The first int of the type-0 body is the stored checksum, so only length minus 4
			// bytes follow; a length of 20 sums 16 bytes. readByte is signed, so bytes above 127
			// add negative values.
			checksum = lineStream.readInt();
		    data = 0;
			for (counter = 0; counter < (length - 4); counter++)
			    data += lineStream.readByte();

			// The byte sum is XORed with a fixed constant before it is compared with the stored
			// value.
			data ^= 0x484f42;

			if(data != checksum) return(false);

			lineStream.close();

		    // Opening a fresh stream is the only way back to the start, so the record skipping is
		    // repeated exactly as above.
		    if (remote) {
				dataUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + configFile);
				InputStream inputStream = dataUrl.openStream();
			    lineStream = new DataInputStream(inputStream);
			   	} else {
			    	lineStream = new DataInputStream(new FileInputStream(configFile));
			   	}
			format = lineStream.readInt();
			length = lineStream.readInt();
			while ( format != 0 )
			{
				lineStream.skipBytes(length);
				format=lineStream.readInt();
				length=lineStream.readInt();
			}

			// Reads past the checksum int again; the value left in format is not used.
			format=lineStream.readInt();

			// The field order must match the file: two ints, then four modified UTF-8 strings.
			majorVersion = lineStream.readInt();
			minorVersion = lineStream.readInt();
			licensee = lineStream.readUTF();
			organization = lineStream.readUTF();
			serialNumber = lineStream.readUTF();
			expiry = lineStream.readUTF();


			return(true);
		}
		catch (FileNotFoundException ex)
		{
			return(false);
		}
		catch (IOException ex)
		{
			return(false);
		}
		finally
		{
			try
			{
				if(lineStream != null)
				{
					lineStream.close();
				}
			}
			catch(IOException ioe)
			{
			}
		}
	}

	public int getMajorVersion()
	{
		return(majorVersion);
	}

    public int getMinorVersion()
    {
        return(minorVersion);
    }
}
