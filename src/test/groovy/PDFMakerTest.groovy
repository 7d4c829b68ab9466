/*
 * Makes tournament PDFs through PDFMaker as the program calls it and reads their pages back with
 * pdftotext. Runs under Xvfb; closeDialogs disposes the dialog that constructPDF shows.
 */
import java.awt.Window
import javax.swing.JDialog

import org.junit.Test

class PDFMakerTest {

	static void closeDialogs()
	{
		Thread.startDaemon {
			while (true) {
				Window.windows.findAll { it instanceof JDialog && it.showing }*.dispose()
				sleep(100)
			}
		}
	}

	static { closeDialogs() }

	/** Makes the PDF for the group and returns the text of each page, then deletes it. */
	static List<String> pages(CompetitorInfo info)
	{
		def maker = new PDFMaker()
		maker.constructPDF(info)
		def pdf = new File(maker.pdfFilename)
		try {
			def process = ["pdftotext", "-layout", pdf.path, "-"].execute()
			def text = process.text
			assert process.waitFor() == 0
			return text.split("\f") as List
		} finally {
			pdf.delete()
		}
	}

	static CompetitorInfo group(int size, String numbering)
	{
		def info = new CompetitorInfo(tournament: "County Open", ageGroup: "Junior", weight: "120 lb",
			style: "Free", ageStyle: "Junior Free", numberingStyle: numbering)
		(1..size).each { info.nameList << "Name${it}"; info.teamList << "Team${it}" }
		return info
	}

	@Test
	void fiveWithOddNumbersGiveChartAndBoutCards()
	{
		def text = pages(group(5, "odd"))
		def chart = text[0]
		(1..5).each { assert chart.contains("Name${it}") && chart.contains("Team${it}") }
		// Each row shows its opponents by number: round 1 row 1 meets 3, round 2 it meets 9.
		assert chart =~ /Name1 +3 +9/
		assert (chart =~ /(?m)^(\d+)$/).collect { it[1] as int } == [1, 3, 5, 7, 9]
		def cards = text[1..-1].join()
		assert cards.contains("Junior Free") && cards.contains("120 lb")
		// Round 1 pairs rows 1-2 and 3-4 and gives row 5 a bye; round 2 pairs 5-1, 2-3, 4-bye.
		["Name1 +Name2 +Name3 +Name4", "Name5 +BYE", "Name5 +Name1 +Name2 +Name3", "Name4 +BYE"]
			.each { assert cards =~ it }
		assert cards =~ /9 Team5 +1 +Team1/
	}

	@Test
	void threeGiveRoundRobin()
	{
		def text = pages(group(3, "sequential"))
		def cards = text[1..-1].join()
		["RR1", "RR2", "RR3"].each { assert cards.contains("Rd: ${it}") }
	}

	@Test
	void markupCharactersPrintAsTyped()
	{
		def info = group(2, "sequential")
		info.tournament = "Hawks & Owls <Open>"
		assert pages(info)[0].contains("Hawks & Owls <Open>")
	}
}
