import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import org.marc4j.MarcReader;
import org.marc4j.MarcStreamWriter;
import org.marc4j.MarcXmlReader;
import org.marc4j.converter.impl.UnicodeToAnsel;
import org.marc4j.marc.Record;

////////////////////////////////////////////////////////////////////////////////
// This program converts an xml MARC file (UTF-8 coding system) to a marc file
// (ISO8859-1 or MARC 8). The conversion process works in two steps: 
//
// First, it uses the normalization NFD version of UTF-8 encoding to decompose 
// combined character to simple character. In this step, a temporary xml MARC 
// file is created.
// 
// Second, it uses MarcStreamWriter class from marc4j package with unicodeToAnsel
// converter to create the final output file. Here, every MARC record will be 
// processed in two steps: (1) first it is converted from the temporary xml MARC 
// file to a MARC record; (2) and then the MARC record will be changed to ANSEL 
// encoding format to save to output file.
////////////////////////////////////////////////////////////////////////////////

class OpalsMarcConverter{
	private final String OUTFILE = "out.mrc";
	private final String TMPFILE = "tmp.xml";
	private String inFile;
	private String outFile;
	private int recordProcessed;
	
	public OpalsMarcConverter(){
		setSource("" ,OUTFILE);
	}
	public OpalsMarcConverter(String inFile){
		setSource(inFile ,OUTFILE);
	}
	public OpalsMarcConverter(String inFile, String outFile){
		setSource(inFile ,outFile);
	}
	
	public void setSource(String inFile, String outFile){
		this.inFile = inFile;
		this.outFile = outFile;
		reset();
	}
	public void reset() {
		recordProcessed = 0;
	}
	
	private void toMarc21(boolean append) {
		try {
			// This step writes tmp.xml in the working directory, which the reader below then
			// parses; it is deleted only after every record is written.
			// When a step fails, the failure is printed, tmp.xml is deleted and the program exits.
			normalizeNFD();
		    
			FileInputStream input = new FileInputStream(TMPFILE);
			MarcReader reader = new MarcXmlReader(input);
			
			// With append true, new records follow those already in the output file; otherwise it
			// is overwritten.
			FileOutputStream output = new FileOutputStream(outFile, append);
			MarcStreamWriter writer = new MarcStreamWriter(output, "ISO-8859-1");
			// UnicodeToAnsel turns each record's text into MARC-8, working on the decomposed
			// characters from the first step.
			writer.setConverter(new UnicodeToAnsel());
			
		    while (reader.hasNext()) {
		        Record record = reader.next();
		        recordProcessed++;
		        System.out.println("RID converted: "+record.getControlNumber());
		        writer.write(record);
		    }
		    writer.close();
		    input.close();
		    
		    File newfile = new File(TMPFILE);
		    newfile.delete();
		}catch (Exception e) {
			System.out.println("Conversion failed: "+e.getMessage());
			new File(TMPFILE).delete();
			// The reader's parser thread may still wait to hand on a record; exit ends it.
			System.exit(1);
		}
	}
	
	private void normalizeNFD()
	{
		try{
			Reader input = new InputStreamReader(new FileInputStream(inFile), StandardCharsets.UTF_8);
			FileOutputStream output = new FileOutputStream(TMPFILE);
			
			String resultString = ""; 
			int counter = 0;
			//buffer size
			char[] inarray = new char[1024*1024];
			int  totalDataSize = 0;
			int  inDataSize;
			do {
			    inDataSize = input.read(inarray, 0, inarray.length);
			    if (inDataSize > 0)
			    {
			    	System.out.println("Number of chars to convert:      "+inDataSize);
			    	// Each read chunk of UTF-8 decoded chars is normalized and written as UTF-8;
			    	// totalDataSize sums the bytes written after NFD.
			    	resultString = new String(inarray, 0, inDataSize);
			    	resultString = Normalizer.normalize(resultString, Normalizer.Form.NFD);
			    	byte[] outarray = resultString.getBytes(StandardCharsets.UTF_8);
			    	totalDataSize += outarray.length;
			    	output.write(outarray);
			    }
			} while (inDataSize > 0);
			System.out.println("Number of bytes after converted: "+totalDataSize);
			// Done.  Close the streams
			output.close();
			input.close();
		} catch (Exception e){
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public static void main(String[] args) {
		if (args.length >=2 && args.length <= 3 )
		{
			// input file path, output file path, optional "append"
			OpalsMarcConverter oc = new OpalsMarcConverter();
			oc.setSource(args[0], args[1]);
			boolean isAppended = false;
			// Only an exact third argument of "append" appends; any other value overwrites.
			if (args.length == 3 && 
				args[2].compareTo("append") == 0)
				isAppended = true;
			oc.toMarc21(isAppended);
		}
		else {
			System.out.println("Invalid usage. Aborted.");
		}
	}
}
