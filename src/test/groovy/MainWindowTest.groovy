/*
 * Drives the main window's own code: the group saved to a .dat file and opened in a new window,
 * and the PDF made from the window's fields. Runs under Xvfb; the window is never shown.
 */
import org.junit.Test

class MainWindowTest {

	static { PDFMakerTest.closeDialogs() }

	static MainWindow window(def roster)
	{
		def window = new MainWindow()
		[tournament: "County Open", date: "5 Jan 2027", ageGroup: "Junior", weight: "120 lb",
			style: "Free"].each { name, text -> window.fields[name].text = text }
		window.numbering.selectedItem = "even"
		window.makeCopy.selected = true
		roster.eachWithIndex { row, i -> window.names[i].text = row[0]; window.teams[i].text = row[1] }
		return window
	}

	@Test
	void savedGroupOpensWithEveryField()
	{
		def file = File.createTempFile("group", ".dat")
		try {
			window([["Ann", "Hawks"], ["Bob", ""], ["Cy", "Owls"]]).write(file)
			def opened = new MainWindow()
			opened.read(file)
			def info = opened.buildInfo()
			assert [info.tournament, info.date, info.ageGroup, info.weight, info.style, info.ageStyle,
				info.numberingStyle, info.makeCopy] ==
				["County Open", "5 Jan 2027", "Junior", "120 lb", "Free", "Junior Free", "even", true]
			assert info.nameList == ["BYE", "Ann", "Bob", "Cy"]
			assert info.teamList == ["", "Hawks", "", "Owls"]
		} finally {
			file.delete()
		}
	}

	@Test
	void makePDFHandsRosterAtOneToN()
	{
		// The blank second row is left out.
		def window = window([["Ann", "Hawks"], ["", ""], ["Bob", "Owls"], ["Cy", "Elks"], ["Dee", "Jays"]])
		window.makePDF()
		def pdf = new File("junior~120~lb~free.pdf")
		try {
			assert window.pdfMaker.infoBlock.nameList == ["BYE", "Ann", "Bob", "Cy", "Dee"]
			assert window.pdfMaker.infoBlock.teamList == ["", "Hawks", "Owls", "Elks", "Jays"]
			assert pdf.length() > 0
		} finally {
			pdf.delete()
		}
	}
}
