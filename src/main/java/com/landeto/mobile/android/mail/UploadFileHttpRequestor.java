/*
 * Streams a file upload as one HTTP POST whose XML body carries the file contents, hex-encoded,
 * inside a FileData attribute. requestChunked writes the body in three stages through writeData:
 * the leading XML with an optional SOAP header, then the file read in BUFFER_SIZE blocks and
 * encoded by bytesToHex, then the closing attribute, the file name and the trailing XML with an
 * optional SOAP footer. It then reads the response, keeps cookies for non-SOAP requests, and for
 * SOAP checks for a fault and unwraps the ResponseXml element. The upload task is polled for
 * cancellation between stages and after every block.
 */
package com.landeto.mobile.android.mail;

import com.landeto.mobile.HttpRequestor;
import com.landeto.mobile.SOAPFaultException;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class UploadFileHttpRequestor extends HttpRequestor
{
	// Add size of xml post data which isn't related to file contents
	private static final int MESSAGE_SIZE_SANS_FILE_PADDING_BYTES = 15000;
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Appended to the body as is, so it must already be valid XML; a null value would be written
	 * as the text null.
	 */
	public  String mPostDataPreRequestXml = null;
	public  String mPostDataPostRequestXml = null;
	public  String mFilename = null;
	/**
	 * Lowercase hex digits indexed by a 4-bit nibble value, read by bytesToHex.
	 */
	private static final byte[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public UploadFileHttpRequestor( final String url,
									final String postDataPreRequestXml,
									final String postDataPostRequestXml,
									final String filename )
	{
		super( url );

		mPostDataPreRequestXml = postDataPreRequestXml;
		mPostDataPostRequestXml = postDataPostRequestXml;
		mFilename = filename;
	}

	/**
	 * Returns the response body (for SOAP, the ResponseXml contents or an empty string), or null
	 * when the task is found cancelled at any check. The finally block disconnects and closes the
	 * HTTP streams on every path, including the early returns; fileInputStream is read to its end
	 * but not closed here.
	 */
	public String requestChunked( final AttachmentListActivity.UploadFileTask uploadFileTask,
							      InputStream fileInputStream )
			throws UnknownHostException, Exception, SOAPFaultException
	{
		String requestResult = null;
		HttpURLConnection connection = null;
		OutputStream httpOutputStream = null;
		InputStream httpInputStream = null;

		try
		{
			// Checked before any network work; requestResult is still null here, so a task
			// cancelled this early also yields null.
			if ( uploadFileTask != null && uploadFileTask.isCancelled() )
			{
				return requestResult;
			}

			requestResult = "";
			URL destUrl = new URL( this.url );

			// Open socket connection
			connection = (HttpURLConnection) destUrl.openConnection();
			if ( connection == null )
			{
			    throw new Exception( "Null connection created." );
			}

			if ( !this.bSoapRequest && cookies != null )
			{
				for ( String cookie : cookies )
				{
					connection.addRequestProperty( "Cookie", cookie );
				}
			}

			connection.setDoInput( true );
			connection.setDoOutput( true );

			if ( this.bSoapRequest )
			{
				connection.setRequestProperty( "SOAPAction", this.soapAction );
			}

			connection.setRequestProperty( "Content-Type", contentType );
			connection.setRequestMethod( "POST" );
			// Zero asks HttpURLConnection for its default chunk length; streaming mode lets the
			// body be sent without a known total size, which can't be known up front because the
			// hex text is produced while reading.
			connection.setChunkedStreamingMode( 0 );
			connection.setRequestProperty( "TRANSFER-ENCODING", "chunked" );
			connection.setRequestProperty( "Connection", "keep-alive" );
			connection.connect();

			httpOutputStream = connection.getOutputStream();
			if ( uploadFileTask != null && uploadFileTask.isCancelled() )
			{
				return null;
			}

			StringBuilder soapSB = new StringBuilder();
			if ( this.bSoapRequest )
			{
				appendSoapHeader( soapSB );
			}

			soapSB.append( this.mPostDataPreRequestXml );

			// Open the parameters element; the file data attribute value follows as hex
			soapSB.append( "<Parameters " );
			soapSB.append( "FileData=\"" );

			if ( uploadFileTask != null && uploadFileTask.isCancelled() )
			{
				return null;
			}

			// The opening XML goes out first and leaves the FileData attribute quote open, so the
			// hex bytes that follow become its value.
			writeData( soapSB.toString().getBytes( "UTF-8" ), httpOutputStream );

			// Hex encode the file into the output stream
			int fileInputStreamAvailable = 0;
			int i = 0;
			int progressStep;
			int bytesRead = 0;
			final byte[] fileInputStreamBuffer = new byte[ BUFFER_SIZE ];

		    fileInputStreamAvailable = fileInputStream.available();
			// All operands are ints, so the divisions already truncate and floor changes nothing;
			// for example 1,000,000 available bytes give (1,000,000 + 15,000) / 20 / 1024 = 49, so
			// progress is reported every 49 blocks, about twenty times in all.
			progressStep = (int)Math.floor( ( fileInputStreamAvailable + MESSAGE_SIZE_SANS_FILE_PADDING_BYTES ) / ( 20 ) / BUFFER_SIZE );

			while ( ( bytesRead = fileInputStream.read( fileInputStreamBuffer ) ) != -1 )
			{
				// Only bytesRead bytes are encoded, so a short last block adds no padding; each
				// input byte becomes two output bytes, so a full 1024-byte block becomes 2048.
				final byte[] hex = bytesToHex( fileInputStreamBuffer, 0, bytesRead );
				writeData( hex, httpOutputStream );

				++i;

				if ( i == progressStep )
				{
					uploadFileTask.progress();
					i = 0;
				}

				if ( uploadFileTask != null && uploadFileTask.isCancelled() )
				{
					return null;
				}
			}

			// The builder is reused for the tail: the quote closes the FileData value before
			// FileName is added and the element is closed.
			soapSB.setLength( 0 );
			soapSB.append( "\" " );

			// Build xml line with the file name in it
			soapSB.append( Utils.xml().attr( "FileName", this.mFilename ) );
			soapSB.append( "/>");
			soapSB.append( this.mPostDataPostRequestXml );

			if ( this.bSoapRequest )
			{
				appendSoapFooter( soapSB );
			}

			writeData( soapSB.toString().getBytes( "UTF-8" ), httpOutputStream );

			// Check Content-Length size, if absent then read the response byte by byte
			long len = 0;
			len = connection.getContentLength();

			httpInputStream = connection.getInputStream();

			// Perform blocking I/O to get response
			// Handle HTTP blocking I/O
			if ( len == -1 )
			{
				StringBuilder sb = new StringBuilder( requestResult );

				for ( int c; ( c = httpInputStream.read() ) != -1; len = httpInputStream.available() )
				{
					sb.append( String.valueOf( (char) c ) );
				}

				requestResult = sb.toString();
			}
			// Response with explicit Content-Length
			else
			{
				requestResult = StringUtil.convertStreamToString( httpInputStream );
			}

			// Cookies are only tracked for non-SOAP requests
			if ( !this.bSoapRequest )
			{
				extractCookiesFromConnection( connection );
			}

			if ( this.bSoapRequest )
			{
				// The fault check runs before unwrapping, so a fault raises SOAPFaultException
				// instead of being read as an absent ResponseXml.
				checkSoapFault( requestResult );

				requestResult = getElementValue( requestResult, "<ResponseXml>", "</ResponseXml>" );

				if ( requestResult == null )
				{
					requestResult = "";
				}
			}

		}
		catch ( UnknownHostException e ) 
		{
	    	throw e;
		} 
	    catch ( SOAPFaultException e )
	    {
	    	throw e;
	    }
	    catch ( Exception e )
	    {
			throw new Exception( "Error with request to:  " + this.url + ", " + e );
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}

			if ( httpInputStream != null )
			{
				httpInputStream.close();
			}

			if ( httpOutputStream != null )
			{
				httpOutputStream.close();
			}
		}

		return requestResult;
	}

	/**
	 * Writes data in BUFFER_SIZE pieces and returns the number of bytes written, always
	 * data.length. For 2048 bytes the loop writes bytes 0 to 1023, stops because 1024 + 1024 is
	 * not below 2048, and the final write sends the last 1024; an empty array results in a
	 * zero-length write and a return of 0.
	 */
	private int writeData( byte[] data, OutputStream httpOutputStream ) throws IOException
	{
		int i = 0;
		while ( ( i + BUFFER_SIZE ) < data.length )
		{
			httpOutputStream.write( data, i, BUFFER_SIZE );
			i += BUFFER_SIZE;
		}

		httpOutputStream.write( data, i, data.length - i );
		i += (data.length - i );

		return i;
	}

	/**
	 * Each byte becomes two hex digits, high nibble first; masking with 0x0f undoes sign
	 * extension, so byte 0xA3 (-93) shifts to 0xFA, masks to 0xA and gives "a3".
	 */
	private static final byte[] bytesToHex( byte[] b, int off, int len )
	{
		final byte[] buf = new byte[ len * 2 ];

		for ( int i = off; i < len; i++ )
		{
			buf[ i * 2 + 0 ] =  HEX_DIGITS[ ( b[ i ] >> 4 ) & 0x0f ];
			buf[ i * 2 + 1 ] =  HEX_DIGITS[ b[ i ] & 0x0f ];
		}

		return buf;
	}
}
