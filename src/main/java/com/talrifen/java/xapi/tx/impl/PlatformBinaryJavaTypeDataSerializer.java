package com.talrifen.java.xapi.tx.impl;

import com.talrifen.java.xapi.data.ColumnHeader;
import com.talrifen.java.xapi.data.ConstantColumnHeader;
import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.Variable;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.tx.JavaTypeDataConverter;
import com.talrifen.java.xapi.tx.JavaTypeDataSerializer;
import com.talrifen.java.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * JavaTypeDataSerializer 인터페이스의 구현 클래스입니다.
 * 
 * Java native type의 데이터를 Platform binary form으로 serialize 합니다.
 * 
 * Java native type의 값을 각 데이터 타입에 맞는 값으로 변환하는 것은
 * setDataConverter( JavaTypeDataConverter ) 메쏘드로 설정된 JavaTypeDataConverter에 의해 수행됩니다.
 */
public class PlatformBinaryJavaTypeDataSerializer implements JavaTypeDataSerializer
{
    /**
     * One logger per instance; every IOException is logged here at error level before being
     * rethrown as PlatformException.
     */
    private Log               log                 = LogFactory.getLog( PlatformBinaryJavaTypeDataSerializer.class );

    // Platform binary 형의 스트링 인코딩 방식
    private static final String CHARSET           = "UTF-8"; //$NON-NLS-1$

    /**
     * The codec reads its global properties once, when this serializer is created, so later
     * property changes do not reach this instance.
     */
    private PlatformCodec       platformCodec     = new PlatformCodec();

    // serialize 시 사용할 VariableList
    private VariableList        vl;

    // serialize 시 사용할 Java Native type의 데이터를 Platform type의 데이터로 변경하는 변환기
    private JavaTypeDataConverter dataConverter;

    // DataSet column 정보
    private List                columnHeaders       = new ArrayList();

    // Platform binary form으로 serialize된 데이터를 write할 OutputStream
    private DataOutputStream    out;

    // 현재 write 가 수행되고 있는 컨텐트 타입
    private Object              dataClass;

    /**
     * Name of the DataSet whose header is still pending; it is written together with the collected
     * column headers.
     */
    private String              dsName;

    /**
     * Constant columns are written in the header section only; writeRow never emits values for
     * them.
     */
    private List                constantColumnHeaders = new ArrayList();

    public PlatformBinaryJavaTypeDataSerializer()
    {
    }

    public void setProperty( String name, Object value )
    {
    }

    /**
     * setProperty and setCharset ignore their arguments; strings are always encoded as UTF-8 and
     * there are no properties to apply.
     */
    public void setCharset( String charset )
    {
    }

    /*
     * JavaTypeDataConverter를 설정합니다.
     */
    public void setDataConverter( JavaTypeDataConverter dataConverter )
    {
        this.dataConverter = dataConverter;
    }

    /*
     * 데이터를 write할 OutputStream을 설정합니다.
     */
    @Override
    public void setOutputStream( OutputStream out ) throws PlatformException
    {
        // An existing DataOutputStream is reused rather than wrapped again; either way, multi-byte
        // values go out big-endian.
        this.out = ( out instanceof DataOutputStream )? ( DataOutputStream ) out : new DataOutputStream( out );
    }

    /*
     * Binary form으로 encode된 데이터는 binary stream이 필요하므로 Writer는 지원하지 않으며
     * UnsupportedOperationException을 던집니다.
     */
    public void setWriter( Writer writer ) throws PlatformException
    {
        // Always throws, because every section here is raw bytes and cannot go through a character
        // Writer.
        throw new UnsupportedOperationException( "Unsupported content type: " + "PlatformBinary" );
    }

    /**
     * The stream has no head section, so nothing is written here.
     */
    public void writeHead() throws PlatformException
    {
    }


    /*
     * Variable, DataSet, 현재까지 수집한 모든 내용을 Binary form으로 serialize합니다.
     */
    public void writeTail() throws PlatformException
    {
        // Flushes whatever the last call left pending; with no prior write (dataClass null) it
        // only flushes. The stream is flushed but not closed, so the caller keeps ownership.
        try
        {
            // variable들을 write한다.
            if ( dataClass == Variable.class )
            {
                writeVariableList( out, vl, dataConverter );
            }
            // 수집된 DataSet header 정보를 write하고 Row data의 종료 tag (4 bytes)를 write한다.
            else if ( dataClass == DataSet.class || dataClass == ColumnHeader.class || dataClass == ConstantColumnHeader.class )
            {
                // A DataSet with headers but no rows still gets its header and then the 0 end
                // marker.
                writeColumnHeaders( out, dsName, columnHeaders, this.constantColumnHeaders, dataConverter );
                out.writeInt( 0 );
            }
            // Row data 종료 tag (4 bytes)를 write한다.
            else if ( dataClass == Object.class )
            {
                // Headers were already written before the first row, so only the 4-byte 0 end
                // marker is left.
                out.writeInt( 0 );

            }
            out.flush();
        }
        catch ( IOException e )
        {
            String contentType = "PlatformBinary";
            if ( log.isErrorEnabled() )
            {
                log.error( "Could not serialize: contentType=" + contentType, e );
            }

            throw new PlatformException( "Could not serialize: contentType=" + contentType, e );
        }
    }

    /*
     * Variable 정보를 VariableList에 저장합니다. 모든 Variable 정보를 모두 VariableList에 저장합니다.
     */
    public void writeVariable( String name, int type, Object val ) throws PlatformException
    {
        // Variables are only buffered here; nothing reaches the stream until the next writeDataSet
        // or writeTail.
        if ( vl == null )
        {
            vl = new VariableList();
        }

        Variable var = new Variable( name, type );
        // 값은 데이터 타입으로 변환하지 않고 그대로 저장한다.
        var.setConvertingToDataType( false );
        var.set( val );
        // A duplicate name is simply added again by this call; whatever VariableList.add does with
        // it decides the output.
        vl.add( var );

        // writeTail() 메쏘드에서 dataClass가 Variable.class일 경우 VariableList의 데이터를 write 합니다.
        dataClass = Variable.class;
    }

    /*
     * 새로운 DataSet의 시작 tag를 write합니다. 그 전에 수집된 Variable 또는 DataSet 데이터가 있으면
     * 먼저 write합니다.
     */
    @Override
    public void writeDataSet( String name ) throws PlatformException
    {
        // Each call closes the previous section before opening a new one, so calls must come in
        // order: variables, then per DataSet its headers and then its rows.
        try
        {
            // DataSet name을 alias로 사용한다.
            String alias = name;

            if ( log.isDebugEnabled() )
            {
                log.debug( "Writing DataSet: name=" + name + ", alias=" + alias );
            }

            // variable들을 write한다.
            if ( dataClass == Variable.class )
            {
                // Pending variables are written once, ahead of the first DataSet tag.
                writeVariableList( out, vl, dataConverter );
            }
            else if ( dataClass == DataSet.class )
            {
                writeColumnHeaders( out, dsName, columnHeaders, this.constantColumnHeaders,dataConverter );
                // A DataSet started with no headers and no rows still emits an empty header
                // section and the 0 end marker.
                dsName = null;
                // Row data의 종료 tag (4 bytes)를 write한다.
                out.writeInt( 0 );

            }
            // Row data 종료 tag (4 bytes)를 write한다.
            else if ( dataClass ==ColumnHeader.class || dataClass == ConstantColumnHeader.class )
            {
                // Headers were collected but no row arrived, so they are written now; the lists
                // are cleared so the next DataSet starts empty.
                writeColumnHeaders( out, dsName, columnHeaders, this.constantColumnHeaders, dataConverter );
                dsName = null;
                this.constantColumnHeaders.clear();
                columnHeaders.clear();
                out.writeInt( 0 );
            }
            else if ( dataClass == Object.class )
            {
                // Headers were already written with the first row, so here only the state is reset
                // and the end marker written.
                dsName = null;
                // Row data 종료 tag (4 bytes)를 write한다.
                this.constantColumnHeaders.clear();
                columnHeaders.clear();
                out.writeInt( 0 );
            }

            // DataSet 시작(0xFE01) tag를 write한다.
            out.writeShort( 0xFE01 );
            // The fixed 0x1388 word follows every section tag in this format.
            out.writeShort( 0x1388 );

            // The name is kept until the header is written, either by the first row or by the next
            // writeDataSet or writeTail.
            dsName = name;
            dataClass = DataSet.class;
        }
        catch ( IOException e )
        {
            String contentType = "PlatformBinary";
            if ( log.isErrorEnabled() )
            {
                log.error( "Could not serialize: contentType=" + contentType, e );
            }

            throw new PlatformException( "Could not serialize: contentType=" + contentType, e );
        }
    }

    /*
     * DataSetHeader 정보를 저장합니다.
     */
    @Override
    public void writeDataSetHeader( String name, int type, int size ) throws PlatformException
    {
        // Columns are collected in call order, and that order fixes the index into each row's data
        // array.
        ColumnHeader ch = new ColumnHeader( name, type, size );
        this.columnHeaders.add( ch );
        this.dataClass = ColumnHeader.class;
    }
    
    /*
     * Constant DataSetHeader 정보를 저장합니다.
     */
    @Override
    public void writeDataSetConstantHeader( String name, int type, int size, Object value ) throws PlatformException
    {
    	// The constant value is kept unconverted until the header is written.
    	ConstantColumnHeader ch = new ConstantColumnHeader( name, value, type, size );
    	this.constantColumnHeaders.add( ch );
        this.dataClass = ConstantColumnHeader.class;
    }

    /*
     * DataSetRow 데이터를 write합니다. ColumnHeader 정보가 아직 write되지 않았으면 먼저 write합니다.
     */
    public void writeDataSetRow( Object[] data ) throws PlatformException
    {
        try
        {
            // ColumnHeader 정보가 write되어 있지 않으면 여기서 write한다.
            if ( dataClass == ColumnHeader.class || dataClass == ConstantColumnHeader.class )
            {
                // Runs only before the first row; that row sets dataClass to Object, so later rows
                // skip it. Headers added after the first row are never written.
                writeColumnHeaders( out, dsName, columnHeaders, this.constantColumnHeaders, dataConverter );
            }

            // 데이터 저장
            writeRowData( out, columnHeaders, data, dataConverter );

            // Marks that the DataSet now has rows, so closing it needs only the end marker.
            dataClass = Object.class;
        }
        catch ( IOException e )
        {
            String contentType = "PlatformBinary";
            if ( log.isErrorEnabled() )
            {
                log.error( "Could not serialize: contentType=" + contentType, e );
            }

            throw new PlatformException( "Could not serialize: contentType=" + contentType, e );
        }
    }

    // VARIABLE LIST FORM
    // TAG ( 2 byte ) + 0x1388 ( 2 byte )
    // LENGTH ( 2 or 4 byte ): length of body
    // BODY: COUNT ( 2 byte ) + variables

    // VARIABLE STRUCTURE
    // NAME_LENGTH ( 2 byte ): length of the variable name
    // NAME ( NAME_LENGTH byte ): variable name
    // DATA_TYPE ( 2 byte ): variable type
    // value
    /**
     * stream에 variable list를 write한다.
     */
    private void writeVariableList( DataOutputStream out, VariableList list, JavaTypeDataConverter dataConverter )
        throws IOException
    {
        // variable의 개수
        int count = list.size();

        if ( log.isDebugEnabled() )
        {
            log.debug( "Writing VariableList: count=" + count );
        }

        // An empty list writes nothing at all, not even the section tag.
        if ( count == 0 )
        {
            return;
        }

        // Variable 시작 tag를 write한다. (0xFE10)
        out.writeShort( 0xFE10 );
        out.writeShort(0x1388);

        // The body is buffered so that its byte length can be written before it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        // platform binary form의 variable count를 write한다.
        dos.writeShort( count );

        // write variable list.
        for ( int i = 0; i < count; i++ )
        {
            // The count is written as 16 bits, so counts above 0xFFFF keep only their low 16 bits.
            writeVariable( dos, list.get( i ), dataConverter );
        }

        dos.close();
        baos.close();

        byte[] body = baos.toByteArray();

        // body length를 write한다.
        writeLength( out, body.length );

        // body를 write한다.
        out.write( body );
    }

    private void writeVariable( DataOutputStream out, Variable var, JavaTypeDataConverter dataConverter )
        throws IOException
    {
        // variable name
        String name = var.getName();
        // variable platform data type
        int platformDataType = var.getType();

        // variable name write
        byte[] nameBytes = name.getBytes( CHARSET );
        // The name is written as its UTF-8 byte count followed by the bytes, so "가" gives a length
        // of 3.
        out.writeShort( nameBytes.length );
        out.write( nameBytes );

        // variable data value write
        // data type에 맞게 converter로 값을 변환한 후 platform binary form으로 encode 한다.
        Object val = var.getObject();
        // setDataConverter must have been called before this point for every known type; any other
        // type writes only the 0x0000 empty marker.
        switch ( platformDataType )
        {
            case 2: // STRING
                writeValue( out, dataConverter.toString( val ) );
                break;
            case 3: // INT
                writeValue( out, dataConverter.toInt( val ) );
                break;
            case 4: // BOOLEAN
                writeValue( out, dataConverter.toBoolean( val ) );
                break;
            case 5: // LONG
                writeValue( out, dataConverter.toLong( val ) );
                break;
            case 6: // FLOAT
                writeValue( out, dataConverter.toFloat( val ) );
                break;
            case 7: // DOUBLE
                writeValue( out, dataConverter.toDouble( val ) );
                break;
            case 8: // DECIMAL
                writeValue( out, dataConverter.toBigDecimal( val ) );
                break;
            case 9: // DATE
                writeDateValue( out, dataConverter.toDateTime( val ) );
                break;
            case 10: // TIME
                writeTimeValue( out, dataConverter.toDateTime( val ) );
                break;
            case 11: // DATETIME
                writeValue( out, dataConverter.toDateTime( val ) );
                break;
            case 12: // BLOB
                writeValue( out, dataConverter.toBlob( val ) );
                break;
            default:
                writeEmptyValue( out );
                break;

        }
    }

    // ColumnHeader를 binary stream에 write한다.
    private void writeColumnHeaders( DataOutputStream out, String dsName, List columnHeaders, List constantColumnHeaders,
        JavaTypeDataConverter dataConverter ) throws IOException
    {
    	// DataSet name + ConstantColumnHeaders + DefaultColumnHeaders byte write
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );        

        // dsName must be non-null, because getBytes would fail on null.
        byte[] nameBytes = dsName.getBytes( CHARSET );
        dos.writeShort( nameBytes.length );
        dos.write( nameBytes );
        // Constant column header write
        writeConstantColumnHeaders( dos, constantColumnHeaders, dataConverter );
        // Column header write
        writeDefaultColumnHeaders( dos, columnHeaders );

        dos.close();
        baos.close();

        // platform binary form의 column content length를 write한다.
        byte[] body = baos.toByteArray();

        // The length covers the name, the whole constant section and the column list.
        writeLength( out, body.length );

        // body를 write한다.
        out.write( body );
    }

    // ColumnHeader를 binary stream에 write한다.
    private void writeDefaultColumnHeaders( DataOutputStream out, List columnHeaders ) throws IOException
    {
        // This count covers only non-constant columns, and it is what every row's column count
        // matches.
        int count = columnHeaders.size();
        // Number of columns
        out.writeShort( count );

        // Column headers
        for ( int i = 0; i < count; i++ )
        {
            ColumnHeader col = ( ColumnHeader )columnHeaders.get( i );

            // column name write
            String name = col.getName();
            byte[] nameBytes = name.getBytes( CHARSET );
            out.writeShort( nameBytes.length );
            out.write( nameBytes );

            // column type & size write
            int type = col.getDataType();
            int size = col.getDataSize();

            // data type을 binary form의 column type 값으로 변환하여 write한다.
            switch ( type )
            {
                // Column type codes differ from the value tags: INT and BOOLEAN share 0x0002,
                // FLOAT and DOUBLE share 0x0003, LONG and DECIMAL share 0x0004, and types 1, 13
                // and unknown all map to 0x0000.
                case 1:
                    out.writeShort( 0x0000 );
                    break;
                case 2: // STRING
                    out.writeShort( 0x0001 );
                    break;
                case 3: // INT
                    out.writeShort( 0x0002 );
                    break;
                case 4: // BOOLEAN
                    out.writeShort( 0x0002 );
                    break;
                case 5: // LONG
                    out.writeShort( 0x0004 );
                    break;
                case 6: // FLOAT
                    out.writeShort( 0x0003 );
                    break;
                case 7: // DOUBLE
                    out.writeShort( 0x0003 );
                    break;
                case 8: // DECIMAL
                    out.writeShort( 0x0004 );
                    break;
                case 9: // DATE
                    out.writeShort( 0x0005 );
                    break;
                case 10: // TIME
                    out.writeShort( 0x0006 );
                    break;
                case 11: // DATETIME
                    out.writeShort( 0x0007 );
                    break;
                case 12: // BLOB
                    out.writeShort( 0x0008 );
                    break;
                case 13:
                    out.writeShort( 0x0000 );
                    break;
                default:
                    out.writeShort( 0x0000 );
                    break;
            }

            // column size write
            out.writeShort( size );

            // 각 column 끝에 0x0001을 write한다.
            out.writeShort( 0x0001 );
        }
    }
    
    
    /**
     * stream에 constant column header를 write한다.
     */
    private void writeConstantColumnHeaders(DataOutputStream out, List constantColumnHeaders, JavaTypeDataConverter dataConverter ) throws IOException {
		// Constant column header 시작 tag를 write한다. (0xFE10)
		out.writeShort( 0xFE10 );
		out.writeShort( 0x1388 );

        // The tag words go straight to out ahead of the buffered body, so the length that follows
        // counts only the count and the entries. The section is written even when it has no
        // constant columns.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );

        // constant column header count
        int count = constantColumnHeaders.size();

        // constant column 개수를 write한다.
        dos.writeShort( count );

        // write constant column list.
        for ( int i = 0; i < count; i++ )
        {
        	ConstantColumnHeader cCol = ( ConstantColumnHeader )constantColumnHeaders.get( i );
            
            // constant column name write
            String cName = cCol.getName();
            byte[] cNameBytes = cName.getBytes( CHARSET );
            dos.writeShort( cNameBytes.length );
            dos.write( cNameBytes );
                        
            // constant data type
            int cType = cCol.getDataType();
            Object cVal = cCol.getValue();
            // Constant values use the same value encodings as variables and row cells.
            switch ( cType )
            {
                case 1:
                    writeEmptyValue( dos );
                    break;
            	case 2: // STRING
                    writeValue( dos, dataConverter.toString( cVal ) );
                    break;
                case 3: // INT
                    writeValue( dos, dataConverter.toInt( cVal ) );
                    break;
                case 4: // BOOLEAN
                    writeValue( dos, dataConverter.toBoolean( cVal ) );
                    break;
                case 5: // LONG
                    writeValue( dos, dataConverter.toLong( cVal ) );
                    break;
                case 6: // FLOAT
                    writeValue( dos, dataConverter.toFloat( cVal ) );
                    break;
                case 7: // DOUBLE
                    writeValue( dos, dataConverter.toDouble( cVal ) );
                    break;
                case 8: // DECIMAL
                    writeValue( dos, dataConverter.toBigDecimal( cVal ) );
                    break;
                case 9: // DATE
                    writeDateValue( dos, dataConverter.toDateTime( cVal ) );
                    break;
                case 10: // TIME
                    writeTimeValue( dos, dataConverter.toDateTime( cVal ) );
                    break;
                case 11: // DATETIME
                    writeValue( dos, dataConverter.toDateTime( cVal ) );
                    break;
                case 12: // BLOB
                    writeValue( dos, dataConverter.toBlob( cVal ) );
                    break;
                case 13:
                    writeEmptyValue( dos );
                    break;
                default:
                	writeEmptyValue( dos );
                	break;
            }

        }

        dos.close();
        baos.close();

        // platform binary form의 Constant Column content length를 write한다.
        byte[] cbody = baos.toByteArray();

        writeLength( out, cbody.length );

        // body를 write한다.
        out.write( cbody );
    }

    // ROW DATA FORM
    // LENGTH ( 2 or 4 byte ): length of the row data.
    // ROW TYPE ( 2 byte )
    // COLUMN_COUNT ( 2 byte ): number of columns
    // for each column:
    // TYPE ( 2 byte ): data type of the column.
    // VALUE

    // stream에 row data를 write한다.
    private void writeRowData( DataOutputStream out, List columnHeaders, Object[] data,
        JavaTypeDataConverter dataConverter ) throws IOException
    {
        // rowdata content를 write하기 위한 outputstream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The row is buffered because its length prefix must come before it.
        DataOutputStream dos = new DataOutputStream( baos );

        // row data content를 임시 outputstream에 write한다.
        writeRow( dos, columnHeaders, data, dataConverter );

        dos.close();
        baos.close();

        // platform binary form의 row content length를 write한다.
        byte[] body = baos.toByteArray();
        // writeRow always writes at least the row type and column count (4 bytes), so this branch
        // is always taken.
        if ( body.length > 0 )
        {
            writeLength( out, body.length );
            // row body를 write한다.
            out.write( body );
        }
    }

    // stream에 row data를 write한다.
    private void writeRow( DataOutputStream out, List columnHeaders, Object[] data, JavaTypeDataConverter dataConverter )
        throws IOException
    {
        // The row type 1 and the column count precede the cell values.
        int count = columnHeaders.size();

        // row type 값(1)을 write한다.
        out.writeShort( 1 );
        // column 개수를 write한다.
        out.writeShort( count );

        for ( int i = 0; i < count; i++ )
        {
            // Cells follow column-header order; data needs at least as many entries as there are
            // headers, and any extra entries are ignored.
            int platformDataType = ( ( ColumnHeader )columnHeaders.get( i ) ).getDataType();

            Object val = data[ i ];
            switch ( platformDataType )
            {
                case 1:
                    writeEmptyValue( out );
                    break;
                case 2: // STRING
                    writeValue( out, dataConverter.toString( val ) );
                    break;
                case 3: // INT
                    writeValue( out, dataConverter.toInt( val ) );
                    break;
                case 4: // BOOLEAN
                    writeValue( out, dataConverter.toBoolean( val ) );
                	break;
                case 5: // LONG
                    writeValue( out, dataConverter.toLong( val ) );
                    break;
                case 6: // FLOAT
                    writeValue( out, dataConverter.toFloat( val ) );
                    break;
                case 7: // DOUBLE
                    writeValue( out, dataConverter.toDouble( val ) );
                    break;
                case 8: // DECIMAL
                    writeValue( out, dataConverter.toBigDecimal( val ) );
                    break;
                case 9: // DATE
                    writeDateValue( out, dataConverter.toDateTime( val ) );
                    break;
                case 10: // TIME
                    writeTimeValue( out, dataConverter.toDateTime( val ) );
                    break;
                case 11: // DATETIME
                    writeValue( out, dataConverter.toDateTime( val ) );
                    break;
                case 12: // BLOB
                    writeValue( out, dataConverter.toBlob( val ) );
                    break;
                case 13:
                default:
                    writeEmptyValue( out );
                    break;

            }
        }

    }

    // STRING form
    // DATA_TYPE ( 2 byte ): 0x0015
    // DATA_LENGTH ( 2 or 4 byte ): length of body
    // DATA: encoded string data in UTF-8 format.
    // null 값은 0x0000만 write한다.
    private void writeValue( DataOutputStream out, String val ) throws IOException
    {
        // A null string writes only a 0x0000 tag with no length. Null characters are replaced
        // before encoding, so the length counts UTF-8 bytes after replacement: "ab" gives 2, "가"
        // gives 3.
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        // encoding
        String convertedVal = platformCodec.encode( val );

        // write Data Type
        out.writeShort( 0x0015 );

        // body를 byte array로 바꾸어 스트림에 쓴다.
        byte[] valBytes = convertedVal.getBytes( CHARSET );

        // platform binary form의 데이터 길이를 write한다.
        writeLength( out, valBytes.length );

        out.write( valBytes );
    }

    // INT form
    // Integer data is simply encoded as 4 byte int.
    private void writeValue( DataOutputStream out, int val ) throws IOException
    {
        // An int is written as a 0x0003 tag plus 4 bytes, 6 bytes in all.
        out.writeShort( 0x0003 );
        // encoding as 4 byte int , DataType
        out.writeInt( val );
    }

    // Bool form
    // Boolean data is encoded as int. 1 for true and 0 for false.
    private void writeValue( DataOutputStream out, boolean val ) throws IOException
    {
        // A boolean uses the INT tag, so true is written as 0x0003 followed by 1, and false as
        // 0x0003 followed by 0.
        out.writeShort( 0x0003 );
        // encoding as 4 byte int , DataType
        out.writeInt( ( val ) ? 1 : 0 );
    }

    // LONG form
    // The long integer data is represented as the string form of the number.
    private void writeValue( DataOutputStream out, long val ) throws IOException
    {
        out.writeShort( 0x0028 ); // DataType

        // A long is sent as decimal text: -42 becomes the 3 bytes "-42", given an ASCII-compatible
        // default charset, since getBytes() here uses that charset rather than CHARSET.
        byte[] valBytes = String.valueOf( val ).getBytes();

        // platform binary form의 데이터 길이를 write한다.
        writeLength( out, valBytes.length );

        out.write( valBytes );
    }

    // FLOAT form
    // float 값은 8 byte double로 write한다.
    private void writeValue( DataOutputStream out, float val ) throws IOException
    {
        // The float is widened to double, so its bytes are the same as DOUBLE's; 0.1f arrives as
        // 0.10000000149011612.
        out.writeShort( 0x0004 ); // DataType
        out.writeDouble( val );
    }

    // DOUBLE form
    // double 값은 8 byte double로 write한다.
    private void writeValue( DataOutputStream out, double val ) throws IOException
    {
        out.writeShort( 0x0004 ); // DataType
        out.writeDouble( val );
    }

    // BigDecimal form
    // BigDecimal 값은 스트링 형태로 write한다.
    private void writeValue( DataOutputStream out, BigDecimal val ) throws IOException
    {
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        out.writeShort( 0x0028 ); // DataType

        // BigDecimal.toString may use exponent notation, so 1E+3 is written as "1E+3" rather than
        // "1000".
        byte[] valBytes = val.toString().getBytes();

        // platform binary form의 데이터 길이를 write한다.
        writeLength( out, valBytes.length );

        out.write( valBytes );
    }

    // DATE 형태
    // Date의 millisecond 값을 8 byte double로 write한다.
    private void writeDateValue( DataOutputStream out, Date val ) throws IOException
    {
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        // write Data Type
        out.writeShort( 0x0029 );
        // DATE is written as epoch milliseconds plus the zone offset in a double, as
        // PlatformBinaryDataSerializer writes it. A double holds millisecond values exactly up to 2^53.
        out.writeDouble( ( double )( val.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(val.getTime()) ) );
    }

    // TIME 형태
    // Date의 millisecond 값을 8 byte double로 write한다.
    private void writeTimeValue( DataOutputStream out, Date val ) throws IOException
    {
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        // write Data Type
        out.writeShort( 0x0029 );
        // This is byte-for-byte the same as DATE and DATETIME; only the column type code tells
        // them apart.
        out.writeDouble( ( double )( val.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(val.getTime()) ) );
    }

    // DATETIME 형태
    // Date의 millisecond 값을 8 byte double로 write한다.
    private void writeValue( DataOutputStream out, Date val ) throws IOException
    {
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        // write Data Type
        out.writeShort( 0x0029 );
        out.writeDouble( ( double )( val.getTime() + PlatformBinaryDataSerializer.getTimezoneOffset(val.getTime()) ) );
    }

    // BLOB
    // The binary data is represented in form of an array of bytes and is transferred without change.
    private void writeValue( DataOutputStream out, byte[] val ) throws IOException
    {
        // A null array writes only the 0x0000 tag, while an empty array writes 0x001A with a
        // length of 0.
        if ( val == null )
        {
            out.writeShort( 0 );
            return;
        }

        // write Data Type
        out.writeShort( 0x001A );
        // platform binary form의 데이터 길이를 write한다.
        writeLength( out, val.length );
        out.write( val );
    }

    private void writeEmptyValue( DataOutputStream out ) throws IOException
    {
        // This 0x0000 tag is the same marker used for null values, and no length or body follows
        // it.
        out.writeShort( 0 );

    }

    /***
     * platform binary form의 데이터 길이를 write한다. 0x8000이상의 경우 데이터 길이 값의 4byte의 최상위 bit를 1로 설정한다.
     * 
     * @param out
     * @param length
     * @throws java.io.IOException 데이터 길이 쓰기 작업 중 오류 발생
     */
    private void writeLength( DataOutputStream out, int length ) throws IOException
    {
        // A length below 0x8000 takes 2 bytes with the top bit clear: 100 gives 0x0064. Larger
        // lengths take 4 bytes with the top bit set: 40000 gives 0x80009C40. A reader can tell the
        // two apart from the first bit.
        if ( length < 0x8000 )
        {
            out.writeShort( length );
        }
        else
        {
            out.writeInt( length | 0x80000000 );
        }
    }
}
