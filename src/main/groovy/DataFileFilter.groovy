/**
 * Lets a Swing file chooser list folders and files ending in .dat.
 */
class DataFileFilter extends javax.swing.filechooser.FileFilter {

	boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(".dat")
	}

	String getDescription() {
		"Boutmaker data files"
	}
}
