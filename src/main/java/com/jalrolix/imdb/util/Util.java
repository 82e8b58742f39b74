package com.jalrolix.imdb.util;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Field;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Utilities class
 * 
 */
public final class Util {

    
    /** Sleep the current thread, ignoring interruption
     * 
     * @param milis time to sleep in milliseconds
     */
    public static void sleep(long millis){
        try{
            // May return before millis elapses if the thread is interrupted.
            Thread.sleep(millis);
        }
        catch(InterruptedException e){
        }
    }
    
    
    public static String getErrorMessage(Exception e) {
        Throwable cause = e.getCause();
        // Connection failures and socket timeouts, which are checked on the cause, give only the
        // message, without a stack trace.
        if (e instanceof SocketException || e instanceof ClientException.ConnectionException || cause instanceof SocketTimeoutException)
            return e.getMessage();
        else if (e instanceof EOFException || cause instanceof EOFException)
            return EOFException.class.getName();
        else {
            // 1000 is only the initial capacity; the writer grows to hold the full trace.
            StringWriter sw = new StringWriter(1000);
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }
    }
    
    /**
     * Read data from file to byte[]
     * @param file
     * @return content of the file
     */
    public static byte[] readFile(File file) {
        try {
            // The buffer is sized from the file length at this moment.
            byte[] bytes = new byte[(int)file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int len = 0;
                // Loops because a single read may return fewer bytes than requested.
                for (int pos=0; pos<bytes.length; pos+=len) {
                    len = in.read(bytes, pos, bytes.length-pos);
                }
                return bytes;
            } finally {
                // Closed in finally so the file handle is released on both success and failure.
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including opening or reading, is wrapped with the absolute path.
            throw new ClientException("Failed to read " + file.getAbsolutePath(), e);
        }
    }
    
    /**
     * Read resource from classpath to byte[]
     * @param resourceLoader
     * @param resourcePath
     * @return content of the resource
     */
    public static byte[] readResource(ClassLoader resourceLoader, String resourcePath) {
        try {
            // A missing resource gives a null URL. The resulting NullPointerException is caught
            // below and rethrown as ClientException.
            URL url = resourceLoader.getResource(resourcePath);
            InputStream is = url.openStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
                byte[] bytes = new byte[8192];
                int length;
                // Reading stops at end of stream (-1), and also at any read that returns 0.
                while ((length = is.read(bytes)) > 0)
                    bos.write(bytes, 0, length);
                return bos.toByteArray();
            } finally {
                // Closed in finally so the stream is released even when reading fails.
                is.close();
            }
        } catch (Exception e) {
            throw new ClientException("Failed to read resource " + resourcePath, e);
        }
    }
    
    /**
     * Convert a datetime string to unix time stamp (seconds) for a predefined pattern
     * @param dateTime string of datetime
     * @param format SimpleDateFormat 
     * @param timeZoneOffset offset in milliseconds subtracted from the parsed time
     * @return Unix time stamp (seconds)
     * @throws ParseException 
     */
    public static long toTimeStamp(String dateTime, SimpleDateFormat format, int timeZoneOffset) throws ParseException {
        // SimpleDateFormat is not thread-safe, so a format passed in here must not be shared
        // across threads without external locking.
        Date formatDate = format.parse(dateTime);
        // The offset is subtracted in milliseconds before the division. For example, a parse of
        // 7,200,000 ms with offset 3,600,000 gives 3,600 s.
        long millisecondsForDate = formatDate.getTime() - timeZoneOffset;
        // Integer division truncates toward zero, so any sub-second part is dropped.
        return millisecondsForDate / 1000;
    }
    
    /**
     * Convert a datetime string to unix time stamp (seconds) for a predefined pattern
     * @param dateTime string of datetime
     * @param pattern pattern string for datetime
     * @param timeZoneOffset offset in milliseconds subtracted from the parsed time
     * @return unix time stamp (seconds)
     * @throws ParseException 
     */
     public static long toTimeStamp(String dateTime, String pattern, int timeZoneOffset) throws ParseException {
        // A new format per call avoids sharing state between threads. It parses in the JVM default
        // time zone before the offset is applied.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return toTimeStamp(dateTime, format, timeZoneOffset);  
    }

    
     /**
      * Convert a time stamp (milliseconds) to datetime string for a predefined pattern
      * @param timeStamp time stamp (milliseconds)
      * @param format
      * @return string of datetime
      */
    public static String fromTimeStamp(long timeStamp, SimpleDateFormat format) {
        // Takes milliseconds while toTimeStamp returns seconds, so its results must be multiplied
        // by 1000 before being passed here.
        Date formatDate = new Date(timeStamp);
        return format.format(formatDate);
    }

    /**
     * Convert a time stamp (milliseconds) to datetime string for a predefined pattern
     * @param timeStamp time stamp (milliseconds)
     * @param pattern
     * @return string of datetime
     */
    public static String fromTimeStamp(long timeStamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return fromTimeStamp(timeStamp, format);        
    }
    
// *************************** convert function **************************************
    /**
     * Convert a boxed Long object to long
     * @param obj
     * @return 0 when obj == null, other case return long value of obj
     */
    public static long toLong(Object obj){
        // The cast unboxes only a Long. An Integer or any other type throws ClassCastException,
        // and null gives 0.
        return obj != null ? (long)obj: 0;
    }
    
    public static int toInt(Object obj){
        // Narrowing keeps the low 32 bits, so out-of-range values wrap instead of failing.
        return (int)toLong(obj);
    }
    
    public static short toShort(Object obj){
        // Keeps the low 16 bits. For example, 70000L gives 4464.
        return (short)toLong(obj);
    }
    
    public static byte toByte(Object obj){
        // Keeps the low 8 bits. For example, 300L gives 44.
        return (byte)toLong(obj);
    }
    
    public static boolean toBoolean(Object obj){
        // A null obj gives false, and any non-zero Long gives true.
        return toLong(obj) != 0;
    }
// ******************************************************************************    
// ***************************** convert data to managed bytes ******************
    /**
     * Convert a boolean value to byte array
     * @param value boolean to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */
    public static byte[] convertBoolToManagedBytes(boolean value, boolean isLittleEndian){
        // Byte order has no effect on a single byte; the flag is kept for a uniform signature.
        return ByteBuffer.allocate(1).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       put(value ? (byte)1 : (byte)0).array();                
    }    
    /**
     * Convert a byte value to byte array
     * @param value byte to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */
    public static byte[] convertByteToManagedBytes(byte value, boolean isLittleEndian){
        return ByteBuffer.allocate(1).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       put(value).array();
        
    }
    /**
     * Convert a short value to byte array
     * @param value short to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */    
    public static byte[] convertShortToManagedBytes(short value, boolean isLittleEndian){
        return ByteBuffer.allocate(2).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       putShort(value).array();
    }
    /**
     * Convert an int value to byte array
     * @param value int to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */    
    public static byte[] convertIntToManagedBytes(int value, boolean isLittleEndian){
        return ByteBuffer.allocate(4).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       putInt(value).array();        
    }
    /**
     * Convert a long value to byte array
     * @param value long to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */        
    public static byte[] convertLongToManagedBytes(long value, boolean isLittleEndian){
        return ByteBuffer.allocate(8).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       putLong(value).array();        
    }
    /**
     * Convert a list of long to byte array, prefixed by the list size as int
     * @param value list of long to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */            
    public static byte[] convertLongListToManagedBytes(List<Long> value, boolean isLittleEndian){
        ByteBuffer byteBuffer;
        // The layout is a 4-byte count followed by 8 bytes per element. For example, 3 elements
        // give 28 bytes.
        byteBuffer = ByteBuffer.allocate(4 + value.size() * 8).order(isLittleEndian? ByteOrder.LITTLE_ENDIAN: ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(value.size());
        for (int i=0; i<value.size(); i++){
            // A null element throws NullPointerException on unboxing.
            byteBuffer.putLong(value.get(i));
        }        
        return byteBuffer.array();
    }    
    /**
     * Convert a float value to byte array
     * @param value float to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */            
    public static byte[] convertFloatToManagedBytes(float value, boolean isLittleEndian){
        return ByteBuffer.allocate(4).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       putFloat(value).array();         
    }
    /**
     * Convert a double value to byte array
     * @param value double to convert
     * @param isLittleEndian if true use little endian else use big endian 
     * @return byte[] of value
     */    
    public static byte[] convertDoubleToManagedBytes(double value, boolean isLittleEndian){
        return ByteBuffer.allocate(8).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).
                                       putDouble(value).array();                 
    }
    /**
     * Not implemented, always returns null
     * @param value JSON object
     * @return null
     */
    public static Map<String,byte[]> convertJSonToHashMap(String value){
        return null;
    }    
    /**
     * Not implemented, always returns null
     * @param fieldList field names
     * @param fieldValueList field values
     * @return null
     */
    public static String convertHashMapToJSon(ArrayList<String> fieldList, ArrayList<byte[]> fieldValueList){
        return null;
    }
    /**
     * check range of byte value
     * @param input byte string 
     * @return value of byte field
     */
    public static byte byteValueOf(String input){
        double d;        

        try {
            // A null input throws NullPointerException rather than NumberFormatException, so it is
            // not turned into FIELD_VALUE_INVALID.
            d = Double.parseDouble(input);

            // "1.0" and "1e2" pass as whole numbers, "1.5" is rejected, and infinities fail the
            // range check below.
            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Byte.MAX_VALUE && d >= Byte.MIN_VALUE)
                return (byte) d;
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of unsigned byte value
     * @param input string
     * @return value of unsigned byte field
     */    
    public static byte ubyteValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Byte.MAX_VALUE && d >= 0)
                return (byte) d;
            else if (d > Byte.MAX_VALUE && d <= 255)
                return (byte) (d - 256);
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of short value
     * @param input string
     * @return value of short field
     */        
    public static short shortValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Short.MAX_VALUE && d >= Short.MIN_VALUE)
                return (short) d;
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of unsigned short value
     * @param input string
     * @return value of unsigned short field
     */        
    public static short ushortValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Short.MAX_VALUE && d >= 0)
                return (short) d;
            else if (d > Short.MAX_VALUE && d <= 65535)
                return (short) (d - 65536);
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of integer value
     * @param input string
     * @return value of integer field
     */    
    public static int intValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE)
                return (int) d;
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of unsigned integer value
     * @param input string
     * @return regularized value of unsigned integer field
     */        
    public static int uintValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Integer.MAX_VALUE && d >= 0)
                return (int) d;
            else if (d > Integer.MAX_VALUE && d <= 4294967295L)
                return (int) (d - 4294967296L);
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of long value
     * @param input string
     * @return regularized value of long field
     */    
    public static long longValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            // Digits beyond double precision are already rounded away here, so close long inputs
            // can parse to the same value.
            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Long.MAX_VALUE && d >= Long.MIN_VALUE)
                return (long) d;
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    /**
     * check range of unsigned long value
     * @param input string
     * @return regularized value of unsigned long field
     */        
    public static long ulongValueOf(String input){
        double d;

        try {
            d = Double.parseDouble(input);

            // Parsing goes through double, so an integer string is rounded to the nearest double
            // before this check. Fractions fail here, as does NaN, because floor(NaN) never equals
            // NaN.
            if (Math.floor(d) != d)
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
            else if (d <= Long.MAX_VALUE && d >= 0)
                return (long) d;
            else if (d > Long.MAX_VALUE && d <= 18446744073709551615.0)
                return (long) (d - 18446744073709551616.0);
            else
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        } catch (NumberFormatException ex) {
                throw new ClientException(ErrorCode.FIELD_VALUE_INVALID);
        }
    }
    
    /**
     * print byte array 
     * @param data 
     */
    public static void printBytes(byte[] data){
        System.out.println("Data size = " + data.length);
        // Bytes print as signed values, so 0xFF shows as -1.
        for (byte b :data)
            System.out.printf("%d ", b);
        System.out.println();    
    }
// ****************************************************************************************    
    /**
     * convert date to time (by milisecond)
     * @param date 
     * @return time (by milisecond)
     */
    public static long dateToTime(Date date){
        return date.getTime();   
    }
    
//  *************************** Collector Util function
    /**
     * Convert List of Fields to List of String of field names.
     * @param fieldList
     * @return field names, or null when fieldList is null
     */
    public static List<String> convertToFieldNameList(List<Field> fieldList) {
        // One name per field, in order, duplicates included.
        return fieldList == null ? null : fieldList.stream().map(field -> field.getFieldName()).collect(Collectors.toList());
    }
    
    /**
     * Convert a List of String of field names to List of Fields, dropping duplicate names
     * @param fieldNames
     * @return fields, or null when fieldNames is null
     */
    public static List<Field> convertToFieldList(List<String> fieldNames) {
        // distinct keeps the first occurrence of each name, in input order.
        return fieldNames == null ? null : fieldNames.stream().distinct().map(fieldName -> new Field(fieldName)).collect(Collectors.toList());
    }
    
    /**
     * Filter the fields list have null values
     * @param fieldList
     * @return fields with null value, or null when fieldList is null
     */
    public static List<Field> filterNullValueFieldList(List<Field> fieldList) {
        // Returns a new list; the input list is not modified.
        return fieldList == null ? null : fieldList.stream().filter(field -> field.getFieldValue() == null).collect(Collectors.toList());
    }
    
    /**
     * Filter the fields list have values != null
     * @param fieldList
     * @return fields with a value, or null when fieldList is null
     */
    public static List<Field> filterHasValueFieldList(List<Field> fieldList) {
        // Returns a new list; the input list is not modified.
        return fieldList == null ? null : fieldList.stream().filter(field -> field.getFieldValue() != null).collect(Collectors.toList());
    }
}
