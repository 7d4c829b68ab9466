/*
 * The main window. It edits one group's settings and roster, makes its PDF through one PDFMaker
 * and saves or opens the group as a .dat file of Java properties: the CompetitorInfo field names
 * as keys, with the roster under name1/team1 .. nameN/teamN.
 */
import java.awt.BorderLayout
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

class MainWindow {

	/**
	 * Each key names a CompetitorInfo property and is also the .dat key for that setting; the
	 * map's order sets the order of the settings rows.
	 */
	static final def SETTINGS = [tournament: "Tournament", date: "Date", ageGroup: "Age group",
		weight: "Weight", style: "Style"]

	// Its constructor reads lib/boutpage.fo, so the window keeps this one.
	PDFMaker pdfMaker = new PDFMaker()

	JFrame frame = new JFrame("Bout cards")
	def fields = [:]
	JComboBox numbering = new JComboBox(["sequential", "odd", "even"] as String[])
	JCheckBox makeCopy = new JCheckBox("Make copy")
	/**
	 * names and teams are parallel lists of MAX_ENTRY fields, where index i is roster row i+1.
	 */
	def names = []
	def teams = []

	static void main(String[] args)
	{
		// The window is built and shown on the Swing event thread.
		SwingUtilities.invokeLater { new MainWindow().frame.visible = true }
	}

	MainWindow()
	{
		def settings = new JPanel(new GridLayout(0, 2))
		SETTINGS.each { name, label ->
			fields[name] = new JTextField(20)
			settings.add(new JLabel(label))
			settings.add(fields[name])
		}
		settings.add(new JLabel("Numbering"))
		settings.add(numbering)
		settings.add(makeCopy)

		def roster = new JPanel(new GridLayout(0, 3))
		["", "Name", "Team"].each { roster.add(new JLabel(it)) }
		for (i in 1 .. PDFMaker.MAX_ENTRY) {
			names << new JTextField(20)
			teams << new JTextField(20)
			roster.add(new JLabel("${i}"))
			roster.add(names[-1])
			roster.add(teams[-1])
		}

		def buttons = new JPanel()
		// The map keeps insertion order, so the buttons appear as Open, Save, Make PDF.
		[Open: { open() }, Save: { save() }, "Make PDF": { makePDF() }].each { label, action ->
			def button = new JButton(label)
			button.addActionListener { action() }
			buttons.add(button)
		}

		frame.add(settings, BorderLayout.NORTH)
		frame.add(roster, BorderLayout.CENTER)
		frame.add(buttons, BorderLayout.SOUTH)
		frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
		frame.pack()
	}

	/**
	 * Rows with a blank name are left out, so the competitors stand at 1..n behind the BYE entry.
	 */
	CompetitorInfo buildInfo()
	{
		def info = new CompetitorInfo()
		fields.each { name, field -> info[name] = field.text }
		// This is derived from two settings, so "Junior" and "Free" give "Junior Free".
		info.ageStyle = info.ageGroup + " " + info.style
		info.numberingStyle = numbering.selectedItem
		info.makeCopy = makeCopy.selected
		for (i in 0 ..< PDFMaker.MAX_ENTRY) {
			// A name of only spaces trims to an empty string, which is false, so that row is
			// skipped together with its team.
			if (names[i].text.trim()) {
				info.nameList << names[i].text
				info.teamList << teams[i].text
			}
		}
		return info
	}

	void makePDF()
	{
		pdfMaker.constructPDF(buildInfo())
	}

	void save()
	{
		// A null result ends the save with nothing written.
		File file = pdfMaker.getFile(null)
		if (file == null) return
		// "group" becomes "group.dat", while "group.dat" stays as it is.
		if (!file.name.endsWith(".dat")) file = new File(file.path + ".dat")
		write(file)
	}

	void open()
	{
		def fc = new JFileChooser(".")
		fc.fileFilter = new DataFileFilter()
		if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) read(fc.selectedFile)
	}

	void write(File file)
	{
		def info = buildInfo()
		def data = new Properties()
		SETTINGS.keySet().each { data.setProperty(it, info[it]) }
		data.setProperty("numberingStyle", info.numberingStyle)
		data.setProperty("makeCopy", "${info.makeCopy}")
		// The loop starts at 1 so the BYE entry at index 0 is not stored. With nameList ["BYE",
		// "Ann", "Bob"], it writes name1=Ann and name2=Bob, so rows that were left blank come back
		// packed together.
		for (i in 1 ..< info.nameList.size()) {
			data.setProperty("name${i}", info.nameList[i])
			data.setProperty("team${i}", info.teamList[i])
		}
		file.withOutputStream { data.store(it, "Bout cards group") }
	}

	void read(File file)
	{
		def data = new Properties()
		file.withInputStream { data.load(it) }
		// A missing key blanks the field rather than keeping the old text, so opening a file
		// replaces everything in the window.
		fields.each { name, field -> field.text = data.getProperty(name, "") }
		numbering.selectedItem = data.getProperty("numberingStyle", "sequential")
		// Any value other than "true", or no value at all, clears the box.
		makeCopy.selected = data.getProperty("makeCopy") == "true"
		// Every row is written, and rows past the saved count get "", so a shorter file clears the
		// rows left over from a longer roster.
		for (i in 0 ..< PDFMaker.MAX_ENTRY) {
			names[i].text = data.getProperty("name${i+1}", "")
			teams[i].text = data.getProperty("team${i+1}", "")
		}
	}
}
