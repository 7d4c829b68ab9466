/*
 * Turns a CompetitorInfo block into a tournament PDF with a wall chart and bout cards. The
 * constructor splits lib/boutpage.fo once. constructPDF then copies lib/template.fo into a
 * temporary FO file, replacing the NAMES marker with a chart page and the BOUTS marker with bout
 * pages. It renders that file through Apache FOP into a PDF in the working directory. Every writer
 * shares the open outFile stream, the current infoBlock and the numbering fields, and setNumbering
 * runs before any of them.
 */
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.sax.SAXResult
import javax.xml.transform.stream.StreamSource

import java.text.SimpleDateFormat

import org.apache.fop.apps.Fop
import org.apache.fop.apps.FopFactory
import org.apache.fop.apps.MimeConstants

class PDFMaker {
	
	static final int MAX_ENTRY = 10

	/**
	 * Chart positions are in centimetres; crossout uses these, so for fewer than four competitors
	 * it starts at 7.25 + 7*1.25 = 16.0 cm.
	 */
	static final double PAIR_BOUT_LEFT = 7.25
	static final double PAIR_HEADING_WIDTH = 1.25
	static final double PAIR_HEADING_HEIGHT = 0.4
	static final double PAIR_BOUT_HEIGHT = 1.5
	static final double PAIR_BOUT_WIDTH = 1.25
	static final double PAIR_BOUT_LOW_Y = 3.85
	static final double PAIR_ROUNDS = 7
	static final double PAIR_NUMBER_LEFT = 1.0
	static final double PAIR_NUMBER_TOP = 4.7
	static final double PAIR_NAME_LEFT = 2.4
	static final double PAIR_NAME_TOP = 4.6
	static final double PAIR_TEAM_TOP = PAIR_NAME_TOP + 0.75
	static final double PAIR_TEAM_LEFT = 2.4
	static final double SEMI_OFFSET = 0.3
	
	FopFactory fopFactory = FopFactory.newInstance()
	
	/**
	 * Indexed by competitor count; each inner list is one round whose consecutive pairs are bouts,
	 * and 0 stands for a bye. For three competitors, [3,1,2,0] means 3 meets 1 and 2 has a bye.
	 */
	def pairings = [
		[0],
		[0], // not really, but placeholder to keep indexes consistent.
		[ [1,2], [1,2], [1,2]],
		[ [1,2,3,0], [3,1,2,0], [2,3,1,0]],
		[ [1,2,3,4], [1,3,2,4]],
		[ [1,2,3,4,5,0], [5,1,2,3,4,0]],
		[ [1,2,3,4,5,6], [1,3,2,5,4,6]],
		[ [1,2,3,4,5,6,7,0], [7,1,2,3,4,5,6,0]],
		[ [1,2,3,4,5,6,7,8], [1,3,2,4,5,7,6,8]],
		[ [1,2,3,4,5,6,7,8,9,0], [9,1,2,3,4,5,6,7,8,0]],
		[ [1,2,3,4,5,6,7,8,9,10], [1,3,2,4,5,7,6,9,8,10]]
	]
	
	/**
	 * Template lines before the first line containing a comment opener, and after it; the marker
	 * line itself is kept in neither.
	 */
	def preBoutSVG = []
	def postBoutSVG = []

	
	CompetitorInfo infoBlock
	
	String tempFilename = ""
	
	// temporary file to hold the setup made from the template with
	// the competitor information inserted, in FO format.
	File tempFile
	
	File pdfFile
	
	String pdfFilename
	
	PrintStream outFile
	BufferedReader inFile
	BufferedOutputStream pdfStream
	
	int numberStart
	int numberDelta
	
	String date
	
	PDFMaker()
	{
		String data = null
		
		// Split the bout page template at its marker into the lines
		// before and after the bouts.
		
		inFile = new BufferedReader(new FileReader("lib/boutpage.fo"))
		while((data = inFile.readLine()) != null)
		{
			// Groovy treats the matcher as true when the pattern is found anywhere in the line.
			if (data =~ "<!--") break
			preBoutSVG << data
		}
		while((data = inFile.readLine()) != null) { postBoutSVG << data }
		inFile.close()
	}
	
	void constructPDF(def infoBlock) 
	{
		String data = null
		date = getDate()
		this.infoBlock = infoBlock

		// Must precede every generateSequenceNumber call; an unrecognised style leaves the
		// previous numbering, or zeros on first use.
		setNumbering()
		
		
		tempFile = File.createTempFile("bout", ".fo")
		tempFilename=tempFile.getAbsolutePath()
		
		inFile = new BufferedReader(new FileReader("lib/template.fo"))
		outFile = new PrintStream(tempFile)

		// Search the template for the position to insert the names, or the bouts.
		try {
			while ((data=inFile.readLine()) != null)
			{
				// With makeCopy the chart page is written twice, one page-sequence after the other.
				if (data =~ "<!--\\*\\*NAMES\\*\\*-->") { insertNames(); if ( infoBlock.makeCopy) insertNames() }
				else if (data =~ "<!--\\*\\*BOUTS\\*\\*-->") { insertBouts() }
				else outFile.println(data)
			}
		} catch (e) {
			outFile.close()
			tempFile.delete()
			throw e
		} finally {
			inFile.close()
			outFile.close()
		}
		
		// Non-alphanumeric characters except underscore and dot become "~", so "Junior", "120 lb",
		// "Free" gives "junior~120~lb~free.pdf".
		pdfFilename =  infoBlock.ageGroup + "~" + infoBlock.weight + "~" + infoBlock.style
		pdfFilename = pdfFilename.replaceAll("[^A-Za-z_0-9.]", { "~" })
		pdfFilename += ".pdf"
		pdfFilename = pdfFilename.toLowerCase()
		
		// File .FO is written. Now convert it to PDF.
		
		pdfStream = new BufferedOutputStream(new FileOutputStream(new File(pdfFilename)))
		// The finally block closes the stream and deletes the temporary FO file even when the
		// transform throws; the dialog shows only when it succeeds.
		try {
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, pdfStream)
			TransformerFactory factory = TransformerFactory.newInstance()
			// An identity transformer just streams the FO file as SAX events into FOP's handler.
			Transformer transformer = factory.newTransformer()
			def src = new StreamSource(new File(tempFilename))
			def res = new SAXResult(fop.getDefaultHandler())
			transformer.transform(src, res)
			
		} finally {
			pdfStream.close()
			tempFile.delete()
		}
		JOptionPane.showMessageDialog(null, "File ${pdfFilename} created.")
	}

	/**
	 * Opens a save dialog in the current directory and returns null unless the user approves a
	 * file.
	 */
	File getFile(def fileName) {
		def fc = new JFileChooser(".")
		fc.fileFilter = new DataFileFilter()
		Integer returnVal = fc.showSaveDialog(null)
		File result = null
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			result = fc.getSelectedFile()
		}
		return result
	}

	void insertNames()
	{		
		Double xPos = null
		Double yPos = null
		Integer bout  = null
		// nameList and teamList hold competitors at indexes 1..n, so the count is size minus one.
		Integer nCompetitors  = infoBlock.nameList.size()-1
		def pairList = pairings[nCompetitors]
		def boutList = []
		def numberList = []
			
		outFile.println("""
<fo:page-sequence master-reference="chart">
<fo:flow flow-name="xsl-region-body" font-family="Times">""")

		// Generate the heading info block.
		makeTextCm(5.0, 1.4, 12, infoBlock.tournament)
		makeTextCm(2.6, 3.1, 12, infoBlock.ageStyle)
		makeTextCm(10.2, 3.1, 12, infoBlock.weight)
		makeTextCm(15.3, 3.1, 12, date)

		// Generate the names next to the list of numbered areas where they will be put.
		for (i in 1 .. nCompetitors)
		{
			// Rows are 1.5 cm apart, so competitor 2's number sits at 4.7 + 1.5 = 6.2 cm.
			makeTextCm(PAIR_NUMBER_LEFT, PAIR_NUMBER_TOP + (i-1)*PAIR_BOUT_HEIGHT, 18, generateSequenceNumber(i))
			makeTextCm(PAIR_NAME_LEFT, PAIR_NAME_TOP + (i-1)*PAIR_BOUT_HEIGHT, 10, infoBlock.nameList[i])
			makeTextCm(PAIR_TEAM_LEFT, PAIR_TEAM_TOP + (i-1)*PAIR_BOUT_HEIGHT, 10, infoBlock.teamList[i])
		}
		xPos = 7.32
		// Fewer than four competitors shift the round columns 8.75 cm right and mark each row with
		// a semicircle just left of them.
		if (nCompetitors < 4) {
			xPos += PAIR_ROUNDS*PAIR_HEADING_WIDTH
			for (i in 0 ..< nCompetitors) {
				semicircle(xPos - SEMI_OFFSET, 4.62 + i*PAIR_BOUT_HEIGHT)
			}
		}
		
		crossout(nCompetitors)
		
		pairList.each 
		{ 
			// Map each competitor to the opponent in this round.
			yPos = 4.62
			boutList = it
			numberList = []
			bout = 0
			// Builds an opponent lookup in both directions; [3,1,2,0] yields row 1 → 3, row 2 → 0
			// (printed "Bye"), row 3 → 1, and index 0, holding the bye's partner, is skipped
			// below.
			while (bout < boutList.size()) {
				numberList[boutList[bout]] = boutList[bout+1]
				numberList[boutList[bout+1]] = boutList[bout]
				bout += 2 }
			
			for (i in 1 ..< numberList.size())
			{
				outFile.print('<fo:block-container ')
				outFile.println("position=\"absolute\" left=\"${xPos}cm\" top=\"${yPos}cm\">")
				outFile.println('<fo:block font-size="8pt">')
				outFile.print( numberList[i] == 0 ? "Bye" : generateSequenceNumber(numberList[i]))
				outFile.println('</fo:block>')
				outFile.println('</fo:block-container>')

				yPos += PAIR_BOUT_HEIGHT
			}
			
			// Each round's column sits one heading width, 1.25 cm, to the right of the last.
			xPos = xPos + PAIR_BOUT_WIDTH
		}

		//  Now draw the SVG background wallchart.
		outFile.println("""
	<fo:block-container position="absolute">
		<fo:block>
			<fo:external-graphic width="8.5in" height="11in"
				position="absolute" left="0cm" top="0cm"
				src="lib/wallchart.svg"/>
		</fo:block>
	</fo:block-container>
		
</fo:flow>
</fo:page-sequence>""")
		
	}
	
	/**
	 * Two bout cards share a page: even bouts open a page from preBoutSVG at the left edge, and
	 * odd bouts sit 5.25 in to the right and close it. Round labels get an "RR" prefix for round
	 * robins, and a bye pairing still gets a card, with no number printed for its 0 slot.
	 */
	void insertBouts()
	{
		Integer nCompetitors = infoBlock.nameList.size()-1
		Integer round = 1
		String roundPrefix = nCompetitors < 4 ? "RR" : ""
		
		def pairList = pairings[nCompetitors]
		def boutList = []
		Integer bout = null
		Double xOffset = null
		Double scoreOffset = null
		final Double SVG_X_OFFSET = 5.25
		final Double SCORE_OFFSET = 2.5
		
		pairList.each
		{
			boutList = it
			bout = 0
			while (bout < boutList.size()/2)
			{
				if (bout % 2 == 0) preBoutSVG.each { outFile.println(it) }
								
				xOffset = bout % 2 == 0 ? 0 : SVG_X_OFFSET

				makeTextInches(xOffset+0.10,0.5,18,infoBlock.ageStyle)
				makeTextInches(xOffset+0.10,0.75,18,infoBlock.weight)
					
				makeTextInches(xOffset+0.7,1.55,12, infoBlock.weight)
				makeTextInches(xOffset+2.70,1.55,12, "${roundPrefix}${round}")
				makeTextInches(xOffset+1.9,1.55,12, infoBlock.style)
					
				for (j in 0..1) {
					// j selects the left or right wrestler, the right one 2.5 in further over.
					scoreOffset = (j==0) ? 0 : SCORE_OFFSET

					if (boutList[bout*2+j] != 0)
					{
						makeTextInches(xOffset+scoreOffset+0.1,2.25, 18, 
							generateSequenceNumber(boutList[bout*2+j]))
					}
					makeTextInches(xOffset+scoreOffset+0.4,2.15, 12, 
						infoBlock.nameList[boutList[bout*2+j]])
					makeTextInches(xOffset+scoreOffset+0.4,2.40, 12, 
						infoBlock.teamList[boutList[bout*2+j]])
				}
				if (bout % 2 == 1) postBoutSVG.each { outFile.println(it) }
				bout++
			}
			// A round with an odd bout count leaves its last page open, so it is closed here
			// before the next round starts.
			if (bout % 2 == 1) postBoutSVG.each { outFile.println(it) }
			round++
		}
	}
	
	// This routine sets up the location of a semicircle, in centimeters on the page.
	void semicircle(double x, double y)
	{
		// Draws a red left-facing half ellipse, 0.2 cm wide and 1.25 cm tall, at the given
		// position.
		outFile.println("""
<fo:block-container position="absolute" left="${x}cm" top="${y}cm">
<fo:block>
<fo:instream-foreign-object width="0.2cm" height="1.5cm">
<svg xmlns="http://www.w3.org/2000/svg" width="0.2cm" height="1.25cm"
	viewBox="0 0 0.2 1.5">
		<path style="fill:red; stroke: none;"
			d="M 0.2 0 A 0.2 0.625 0 1 0 0.2 1.25 L 0.2 0" />
</svg>
</fo:instream-foreign-object>
</fo:block>
</fo:block-container>""")
	}
	
	// The following "MakeText" routines generate the text XSL:FO to describe where the message should be printed
	// (as measured from the TOP-LEFT of the page.) All text is assumed to start from the top-left, 
	// so make it so.
	
	void makeTextInches(double x, double y, double fontSize, def message) 
	{  makeTextUnits(x, y, fontSize, message, "in") } 
	
	void makeTextCm(double x, double y, double fontSize, def message)  
	{ makeTextUnits(x, y, fontSize, message, "cm") } 
	
	void makeTextUnits(double x, double y, double fontSize, def message, String units)
	{
		// Empty messages produce no block at all, so blank fields leave nothing on the page.
		if (message != "") 
			{
				outFile.print('<fo:block-container position="absolute" ')
				outFile.println("""left="${x}${units}" top="${y}${units}">""")
				// Markup characters in names are escaped so the FO stays well-formed.
				def text = "${message}".replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
				outFile.println("""<fo:block font-size="${fontSize}pt">${text}</fo:block>""")
				outFile.println('</fo:block-container>')
			} 
	}
	
	// This routine draws a set of crossout lines that are placed over the numbered
	// positions that are not needed, when a pairing does not fully occupy the heats.
	
	void crossout(int nPeople) {
		
		// Crosses out unused heading cells: three for round robins, two otherwise.
		Integer limit = nPeople < 4 ? 3 : 2
		Double x = PAIR_BOUT_LEFT + (nPeople < 4 ? PAIR_ROUNDS*PAIR_HEADING_WIDTH : 0)
		Double y = PAIR_BOUT_LOW_Y
		
		
		outFile.print("""<fo:block-container position="absolute" left="${x}cm" top="${y}cm">
	<fo:block>
	<fo:instream-foreign-object
		width="${3*PAIR_HEADING_WIDTH}cm" height="${PAIR_HEADING_HEIGHT}cm">
	<svg xmlns="http://www.w3.org/2000/svg"
		width="${3*PAIR_HEADING_WIDTH}cm" height="${PAIR_HEADING_HEIGHT}cm"
		viewBox="0 0 ${3*PAIR_HEADING_WIDTH} ${PAIR_HEADING_HEIGHT}">
			<path style="fill:none; stroke: black; stroke-width: 0.0330;" """)

		outFile.print('d="')

		for (i in 0 ..< limit) {
			// Each stroke runs from a cell's bottom-left to its top-right; for five competitors
			// this draws M0 0.4 L1.25 0 and M1.25 0.4 L2.5 0.
			outFile.print("M${i*PAIR_BOUT_WIDTH} ${PAIR_HEADING_HEIGHT} L ${(i+1)*PAIR_BOUT_WIDTH} 0 ")
		}
		outFile.println('"/>')
		outFile.println("""</svg>
	</fo:instream-foreign-object>
	</fo:block>
	</fo:block-container>""")
	}
	
	int generateSequenceNumber(int n) 
	{
		// Maps a position to its printed number: under odd numbering 3 becomes 5, under even it
		// becomes 6.
		return (n-1)* numberDelta + numberStart
	}
	
	void setNumbering()
	{
		if (infoBlock.numberingStyle.equals("sequential")) { numberStart = 1; numberDelta = 1 }
		else if (infoBlock.numberingStyle.startsWith("odd")) { numberStart = 1; numberDelta = 2 }
		else if (infoBlock.numberingStyle.startsWith("even")) { numberStart = 2; numberDelta = 2 }
	}
	
	String getDate() 
	{
		// Day without padding, abbreviated month name and four-digit year, in the default locale.
		def dateFormat = new SimpleDateFormat("d MMM yyyy")
		return dateFormat.format(new Date())
	}
	
}
