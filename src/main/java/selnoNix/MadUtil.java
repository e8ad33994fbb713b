package selnoNix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/** Miscellaneous static utility functions.
*/
public class MadUtil {
		
	/**
	 * Compiled once and reused by splitSemicolons and splitCommas.
	 */
	static final Pattern semicolonPattern = Pattern.compile(";");
	static final Pattern commaPattern = Pattern.compile(",");

	static {
		// Keeps ImageIO streams in memory instead of in temporary cache files.
		ImageIO.setUseCache( false );
	}

	/** Returns an opaque image compatible with the default screen configuration.
	*/
	public static BufferedImage createImage( int imageWidth, int imageHeight ) {
		return sharedConfig.createCompatibleImage( imageWidth, imageHeight,
			Transparency.OPAQUE );
	}

	/**
	 * Read once at class load from the default screen device. Every createImage call uses this
	 * configuration.
	 */
	private static final GraphicsConfiguration sharedConfig = 
		GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

	public static double min( double a, double b ) {
		return (a < b) ? a : b;
	}
	
	public static int min( int a, int b ) {
		return (a < b) ? a : b;
	}

	/** Keep value within range */
	public static int clamp( int value, int rangeMin, int rangeMax ) {
		// The assert runs only when assertions are enabled. Without it, a reversed range returns
		// rangeMax.
		assert rangeMin <= rangeMax : rangeMin +" "+ rangeMax;
		return Math.min( Math.max( value, rangeMin ), rangeMax );
	}

	/** Keep value within range */
	public static double clamp( double value, double rangeMin, double rangeMax ) {
		assert rangeMin <= rangeMax : rangeMin +" "+ rangeMax;
		// A NaN value passes through unchanged, because Math.max and Math.min return NaN.
		return Math.min( Math.max( value, rangeMin ), rangeMax );
	}
	
	/** Converts property <code>rgb</code>'s values from rgb space to 
	hsb space and returns the individual results: hue, saturation, brightness.
	*/
	public static float[] toHSB( Color rgb ) {
		float[] hbs = new float[3];
		Color.RGBtoHSB( rgb.getRed(), rgb.getGreen(), rgb.getBlue(), hbs );
		return hbs;
	}

	public static Color scaleBrightness( Color rgb, float multiplyBrightness ) {
		// A non-positive multiplier is replaced by 2, so the colour is brightened.
		if ( multiplyBrightness <= 0 )
			multiplyBrightness = 2;

		float hbs[] = toHSB( rgb );
		// Brightness is capped at 1. For example, 0.6 * 2 gives 1, not 1.2.
		return Color.getHSBColor( hbs[0],	hbs[1],
															Math.min( 1, hbs[2] *multiplyBrightness ));
	}
	
	public static Color shiftTone( Color base, float divideSaturation ) {
		// A non-positive divisor is replaced by 2.
		if ( divideSaturation <= 0 )
			divideSaturation = 2;

		final float hbs[] = toHSB( base );
		// Saturation is divided and brightness multiplied, each capped at 1. With s 0.8, b 0.4 and
		// a divisor of 2, the result is s 0.4 and b 0.8.
		return Color.getHSBColor( hbs[0],
			Math.min( 1, hbs[1] /divideSaturation ),
			Math.min( 1, hbs[2] *divideSaturation) );
	}

	/** Returns index of <code>nth</code> (indexed starting with 1)
		instance of <code>ch</code> in <code>string</code>, or -1 if not found
		or if <code>nth</code> is not positive.
	*/
	static int indexOfNth( String string, char ch, int nth ) {
		int index = -1;
		// Searching from index + 1, with index starting at -1, begins at 0. For "a\nb\nc" with nth
		// 2 the result is 3. If there are too few occurrences, the loop ends on -1.
		while ( nth > 0 && (index = string.indexOf( ch, index +1 )) >= 0 )
			nth--;
		return index;
	}
	
	/** Returns up to <var>nLines</var> lines of <var>block</var> starting with
		line <var>lineOffset</var> (starting with 0), or empty "" if the 
		requested line is out of range and not 0. 
	*/
	public static String getLines( String block, int lineOffset, int nLines ) {
		// For lineOffset 0, indexOfNth gives -1, so from is 0.
		int from = indexOfNth( block, '\n', lineOffset) +1;

		// Reached when the block has fewer than lineOffset newlines.
		if ( (from <= 0) && (lineOffset > 0) )
			return "";

		// This is the newline ending the last requested line. It is -1 when the block ends first.
		// For "a\nb\nc" with offset 1 and nLines 1, from is 2 and to is 3, giving "b".
		int to = indexOfNth( block, '\n', lineOffset +nLines );
		if ( to >= from )
			return block.substring( from, to );
		// Used when to < from, including nLines <= 0: the rest of the block from the start line is
		// returned.
		return (from > 0) ? block.substring( from ) : block;
	}
	
	/** Returns number (<var>unsignedInteger32</var>) Decimals Formatted (added ,)
	*/
	public static String formatWithCommas( int number, boolean alwaysUseComma ) {
		String numberStr = Integer.toString( number );
		int numberLen;
		// A four-digit number gets a comma only when alwaysUseComma is set.
		if ( (numberLen = numberStr.length()) > 4 || (alwaysUseComma && (numberLen == 4))) {
			// 123,  1,234,  12,345, 123,456
			for ( int i = numberLen -3; i > 0; i -= 3 )
				numberStr = numberStr.substring(0,i) +","+ numberStr.substring(i);
		}
		return numberStr;
	}
	
	/** Only append "s" to <code>sIn</code> if it doesn't already end in 's'.
	*/
	public static String pluralize( String sIn ) {
		// sIn must be non-empty, because charAt(-1) throws on an empty string.
		if ( sIn.charAt( sIn.length() -1 ) != 's' )
			sIn += "s";
			
		return sIn;
	}

	/** Ensure the <code>estring</code> ends in "s", if it doesn't already.
	*/
	public static void pluralize( StringBuffer estring ) {
		// estring must be non-empty, because charAt(-1) throws on an empty buffer.
		if ( estring.charAt( estring.length() -1 ) != 's' )
			estring.append( "s" );
	}

	/** Returns a comma (", ") separated list of <var>args</var> in lexigraphical order. If
	more than two <var>args</var> are provided, <var>lastSeparator</var> will appear only
	before the last element. If only two are provided they will be joined only by 
	<var>lastSeparator</var>.
	*/
	public static String joinSorted( Object[] args, String lastSeparator ) {
		String result = null;
		int length;

		// An empty array returns null. A single element is cast to String without sorting.
		if ( (length = args.length) == 1 )
			result = (String)args[0];
		else if ( length > 0 ) {
			// Sorts the caller's array in place. Its elements must be mutually Comparable.
			Arrays.sort( args );

			if ( length > 2 ) { 
				StringBuffer sbuf = new StringBuffer( length *20 );
				for ( int i=0; i<args.length -1; i++ ) {
					sbuf.append( args[i] );
					sbuf.append( ", " );
				}
				// lastSeparator follows ", " directly. For example {"c","a","b"} with "and " gives
				// "a, b, and c".
				sbuf.append( lastSeparator );
				sbuf.append( args[ args.length -1 ]);
				result = sbuf.toString();
			} else 
				result = join( args, lastSeparator );
		}
		return result;
	}
	
	/** Returns number of times <code>ch</code> occurs in <code>str</code>
	*/
	public static int countChar( String str, char ch ) {
		int count = 0, index = -1;
		
		while ( (index = str.indexOf( ch, index +1 )) >= 0 )
			count++;
		
		return count;
	}
	
	/** Returns number of times <var>value</var> occurs in the <var>array</var>.
	*/
	public static int countOccurrences( int[] array, int value ) {
		int count = 0;
		for ( int i=0; i<(array.length); i++ )
			if ( array[i] == value ) 
				count++;
		return count;
	}

	/** Translates a semicolon separated <var>str</var> to an array of 
		strings containing <var>str</var> content between the semicolons. 
		@see #splitCommas
	*/
	public static String[] splitSemicolons( String str ) 
	{
		return semicolonPattern.split( str );
	}
	
	/** Translates a comma separated <var>str</var> to an array of 
		strings containing <var>str</var> content between the commas. 
	*/
	public static String[] splitCommas( String str ) 
	{
		return commaPattern.split( str );
	}


	public static Object[] concatArrays( final Object[] array1, final Object[] array2, Class elementType ) {
		// Whichever array is null or empty, the other input is returned itself, not a copy. Every
		// element must be storable in elementType, or arraycopy throws ArrayStoreException.
		if (array1 == null || array1.length == 0) return array2;
		if (array2 == null || array2.length == 0) return array1;

		final Object[] result = (Object[]) Array.newInstance( elementType, array1.length + array2.length );
		System.arraycopy( array1, 0, result, 0, array1.length);
		System.arraycopy( array2, 0, result, array1.length, array2.length);
		return result;
	}
	
	public static int[] concatArrays( final int[] array1, final int[] array2 ) {
		// Unlike the Object version, empty arrays are not shortcut, so a new array is built unless
		// one input is null.
		if ( array1 == null ) return array2;
		if ( array2 == null ) return array1;
		final int[] pa = new int[ array1.length + array2.length ];
		System.arraycopy( array1, 0, pa, 0, array1.length);
		System.arraycopy( array2, 0, pa, array1.length, array2.length);
		return pa;
	}
	
	public static double[] concatArrays( final double[] array1, final double[] array2 ) {
		if ( array1 == null ) return array2;
		if ( array2 == null ) return array1;
		final double[] pa = new double[ array1.length + array2.length ];
		System.arraycopy( array1, 0, pa, 0, array1.length);
		System.arraycopy( array2, 0, pa, array1.length, array2.length);
		return pa;
	}
	
	public static boolean hasDuplicates( int [] a ) {
		if ( a != null ) {
			// Counts each element across the whole array. A null array reports false.
			for ( int i=0; i<a.length; i++ )
				if ( countOccurrences( a, a[i] ) > 1 )
					return true;
			return false;
		} 
		return false;
	}

	/** Faster at checking if 20 or more elements, but 
		puts all elements into a hash. */
	public static boolean hasDuplicates( Object[] a ) {
		if ( a == null )
			return false;

		final int c = a.length;
		// Below 20 elements, repeated equals scans are used. At 20 or more, no element may be
		// null, since Hashtable rejects null keys.
		if ( c < 20 ) {
			for ( int i=0; i<c; i++ )
				if ( countOccurrences( a, a[i] ) > 1 )
					return true;
		} else {
			final Hashtable bucket = new Hashtable();
			for ( int i=0; i<c; i++ )
				if (bucket.get( a[i] ) != null )
					return true;
				else
					bucket.put( a[i], a );
		}

		return false;
	}

	
	/**
	 * Each subset element found in array by equals is counted, including duplicates within subset.
	 */
	public static int countContained( Object[] array, Object[] subset ) {
		int count = 0;
		if (( subset != null ) && ( array != null ))
			for ( int i=0; i<subset.length; i++ )
				if ( contains( array, subset[i] ) )
					count++;
		return (count);
	}
	
	public static Object[] removeAll( Object[] array, Object[] excludeThese, Class contentType ) {
		if ( array != null && excludeThese != null ) {
			int count;
			// Counts how many elements of array are found in excludeThese, which is the exact
			// length of the result.
			if ( (count = countContained( excludeThese, array )) == 0 )
				return array;

			final Object[] modnext = (Object[]) Array.newInstance( contentType, array.length -count );
			int mn =0;
			for ( int mc=0; mc<array.length; mc++ )
				if ( !contains( excludeThese, array[mc] ))
					Array.set( modnext, mn++, array[mc] );

			return modnext;
		}
		return array;
	}
		
	public static Object removeElement(  Object[] inarray, Object value, Class contentType ) {
		// A null array, or one without value, is returned as is.
		if ( inarray == null )
			return inarray;

		int ocount;
		if ((ocount = countOccurrences( inarray, value)) == 0)
			return inarray;

		final Object outarray = Array.newInstance( contentType, inarray.length -ocount );

		for (int m=0, mc=0; mc<inarray.length; mc++ )
			if ( inarray[mc] == null ? value != null : !inarray[mc].equals( value ) )
				Array.set( outarray, m++, inarray[mc] );

		return outarray;
	}
	
	public static Object removeElementByEquals( Object[] inarray, Object value, Class contentType ) {
		int ocount;
		// A null inarray counts 0 and is returned as is.
		if ( (ocount = countOccurrences( inarray, value)) == 0)
			return inarray;

		final Object[] outarray = (Object[]) Array.newInstance( contentType, inarray.length -ocount );

		for (int m=0, mc=0; mc<inarray.length; mc++ ) {
			boolean eq;
			// Null-aware equality matches countOccurrences, so exactly ocount slots are dropped.
			if ( inarray[mc] == null )
				eq = (value == null);
			else
				eq = inarray[mc].equals( value );
			if ( ! eq )
				Array.set( outarray, m++, inarray[mc] );
		}

		return outarray;
	}
	
	public static int countOccurrences( Object[] array, Object value ) {
		int count = 0;
		if (array != null)
			for (int i=0; i<(array.length); i++) {
				// A null entry matches only a null value.
				if ( array[i] == null ) {
					if ( value == null ) ++count;
				} else if (array[i].equals(value)) 
					count++;
			}
		return count;
	}

	/** Add <code>value</code> to start <code>array</code>. 
		Honor content type if <code>array</code> is null. */
	public static Object prepend( Object[] array, Object value, Class contentType ) 
	{
		final int oldlen = array == null ? 0 : array.length;
		// contentType gives the element type even for a null input. A new array is always
		// returned.
		final Object newarray = Array.newInstance( contentType, oldlen +1 );

		Array.set( newarray, 0, value );
		if ( oldlen > 0 ) System.arraycopy( array, 0, newarray, 1, oldlen );
		return newarray;
	}
	
	/** Add <code>value</code> to end <code>array</code>. 
		Honor content type if <code>array</code> is null. */
	public static Object append( Object[] array, Object value, Class contentType ) 
	{
		final int oldlen = array == null ? 0 : array.length;
		final Object newarray = Array.newInstance( contentType, oldlen +1 );
		
		Array.set( newarray, oldlen, value );
		if ( oldlen > 0 ) System.arraycopy( array, 0, newarray, 0, oldlen );
		return newarray;
	}

	public static int[] prependInt( int[] array, int v ) 
	{
		final int[] newarray;
		// A null array yields a one-element array.
		if ( array == null )
			newarray = new int[1];
		else {
			newarray = new int[ array.length +1 ];
			System.arraycopy( array, 0, newarray, 1, array.length );
		}
			
		newarray[0] = v;
		return newarray;
	}
	
	public static int[] subarray( int[] array, int fromIdx, int toIdx )
	{
		assert fromIdx <= toIdx;
		assert toIdx < array.length;
		
		// toIdx is inclusive: fromIdx 1 and toIdx 3 copy 3 elements.
		final int[] newarray = new int[ toIdx -fromIdx +1 ];
		System.arraycopy( array, fromIdx, newarray, 0, toIdx -fromIdx +1 );
		return newarray;
	}

	public static AffineTransform scaledTranslation(
		 double sx, double sy, double dx, double yd
	) {
		AffineTransform tx = AffineTransform.getTranslateInstance( dx, yd );
		// Scaling is applied before translation: x' = sx*x + dx.
		tx.concatenate( AffineTransform.getScaleInstance( sx, sy ));
		return tx;
	}

	public static int indexOf(int[] a, int i) {
		if ( a != null ) {
			for (int j=0; j<a.length; j++)
				if ( a[j] == i )
					return (j);
			return (-1);
		} else 
			return (-1);
	}
	
	public static int indexOf(char[] a, char i) {
		if (a != null ) {
			for ( int j=0; j<a.length; j++ )
				if ( a[j] == i )
					return (j);
			return (-1);
		} else 
			return (-1);
	}
	
	public static boolean contains( int[] a, int i ) {
		if ( indexOf(a, i) >= 0 )
			return true;
		else
			return false;
	}
	
	public static boolean contains( char[] a, char c ) {
		if ( indexOf(a, c) >= 0 )
			return true;
		else
			return false;
	}
	
	public static boolean contains(Object[] a, Object o) {
		if (indexOf(a, o) >= 0)
			return true;
		else
			return false;
	}
	
	public static int indexOf(Object[] list, Object object) {
		return indexOf( list, object, 0 );
	}
	
	/** Similar to String.indexOf - the search starts at index 
		<var>trackCount</var>; returns -1 if not found. */
	public static int indexOf(Object[] list, Object object, int trackCount) {
		// trackCount must not be negative, or list[i] throws.
		if ( list != null ) {
			for ( int i=trackCount; i<list.length; i++ )
				if ( list[i] == null) {
					if ( object == null )
						return (i);
				} else if ( list[i].equals(object) )
					return (i);
			return (-1);
		} else 
			return (-1);
	}
	
	public static String join( Object[] array, String delim) {
		String string = null;
		final int size = ( array == null ) ? 0 : array.length;
		if ( size > 0 ) {
			final StringBuffer sbuf = new StringBuffer( size *20 );
			// Locks the array while reading, so writers that synchronize on the same array do not
			// interleave. size was read before the lock.
			synchronized (array) {
				for ( int i=0; i<size -1; i++ ) {
					sbuf.append( array[i] );
					sbuf.append( delim );
				}
				if ( size > 0 )
					sbuf.append( array[ size -1 ] );
			}
			string = sbuf.toString();
		}
		return string;
	}

	public static String join(int[] ia, String delim) {
		String string = null;
		final int size = ( ia == null ) ? 0 : ia.length;
		if ( size > 0 ) {
			// Capacity assumes about 20 characters per element.
			final StringBuffer sbuf = new StringBuffer( size *20 );
			synchronized (ia) {
				for ( int i=0; i<size -1; i++ ) {
					sbuf.append( ia[i] );
					sbuf.append( delim );
				}
				if ( size > 0 )
					sbuf.append( ia[ size -1 ] );
			}
			string = sbuf.toString();
		}
		return string;
	}
	
	public static String joinCommaSeparated( int[] ia ) {
		return join( ia, ", ");
	}
	
	public static void printStdout( Object o ) {
		if ( o == null )
			System.out.println("<null>");
		else
			System.out.println( o.toString() );
	}
	
	public static void printStderr( Object o ) {
		if ( o == null )
			System.err.println("<null>");
		else
			System.err.println( o.toString() );
	}

	/** Returns an image containing <code>image</code> possibly scaled 
	to a size to fit in <code>maxWidth</code> and <code>maxHeight</code>.
	@param forceScaling always draw into a new image, even if <code>image</code> is
		already a {@link BufferedImage} of the fitting size.
	*/
	public static BufferedImage scaleImage( Image image, int maxWidth, int maxHeight,
																					boolean forceScaling ) 
	{
		// The image must be fully loaded. getWidth(null) and getHeight(null) return -1 while the
		// size is unknown.
		final int width = image.getWidth(null);
		final int height = image.getHeight(null);

		// Never enlarges. Each side is capped separately, so the aspect ratio can change: 400x300
		// into 200x200 gives 200x200.
		maxWidth = min( maxWidth, width );
		maxHeight = min( maxHeight, height );

		if ( !forceScaling && (maxWidth == width) 
									&& (maxHeight == height) 
									&& (image instanceof BufferedImage) ) {
			return (BufferedImage)image;
		} else {
			final BufferedImage scaled = createImage( maxWidth, maxHeight );
			final Graphics2D g = (Graphics2D)scaled.getGraphics();
			boolean done = g.drawImage( image, 0, 0, maxWidth, maxHeight, null );
			
			g.dispose();
			// The source is flushed, so its cached pixel data is released even though it belongs
			// to the caller.
			image.flush();
			
			assert done;
			assert scaled.getWidth() == maxWidth : scaled.getWidth() +" "+ maxWidth;
			assert scaled.getHeight() == maxHeight : scaled.getHeight() +" "+ maxHeight;
			return scaled;
		}
	}
	
	/** @param stream closed when done
	*/
	public static BufferedImage readImage( InputStream stream ) {
		BufferedImage buffer = null;
		 
		try {
			// If no reader accepts the stream, next() throws NoSuchElementException, which this
			// catch does not handle.
			ImageInputStream imageIn = ImageIO.createImageInputStream( stream );

			ImageReader reader = ImageIO.getImageReaders( imageIn ).
				next();
			reader.setInput( imageIn );

			int width = reader.getWidth( 0 );
			int height = reader.getHeight( 0 );

			// Images that are not 3 band are redrawn into a compatible image.
			ImageTypeSpecifier imageType;
			// An image with a raw type other than 3 bands is read as is, then copied at full size
			// into an opaque compatible image.
			if ( ((imageType = reader.getRawImageType( 0 )) != null) && !(imageType.getNumBands() == 3) ) {
				buffer = reader.read( 0 );
				buffer = scaleImage( buffer, width, height, true );
			} else {
				ImageReadParam params = reader.getDefaultReadParam();
				// A 3-band image is decoded straight into a compatible destination, which avoids a
				// second copy.
				buffer = createImage( width, height );
				params.setDestination( buffer );
				buffer = reader.read( 0, params );
			}
				
			imageIn.close();
			stream.close();
		} catch (IOException e) {
			// When reading fails before an image is produced, null is returned and the streams are
			// left open.
			e.printStackTrace();
		}
		
		return buffer;
	}

	public static double lerp(double from, double to, float portion) {
		 // Portion is not clamped: from 10 to 20 at portion 1.5 gives 25.
		 return (from + (portion * (to - from)));
	}

	/** Returns <code>true</code> if binary <var>value</var> includes on bit 7.
	*/
	public static boolean hasBit7( int value ) {
		 // Bits count from 0: 0x0080 is 128, which is 2^7.
		 return (value & 0x0080) != 0;
	}

	/** Returns <code>true</code> if binary <var>value</var> includes on bit 6.
	*/
	public static boolean hasBit6( int value ) {
		 return (value & 0x0040) != 0;
	}

	/** Returns <code>true</code> if binary <var>value</var> includes on bit 9.
	*/
	public static boolean hasBit9( int value ) {
		 return (value & 0x0200) != 0;
	}
}
