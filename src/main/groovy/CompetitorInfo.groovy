/**
 * Holds one group's tournament settings and roster in mutable fields, and every string starts out
 * empty.
 */
class CompetitorInfo {
	String ageGroup = ""            //rec, bantam, etc.
	String weight = ""              //weight class min
	String style = ""               //boys, girls or co-ed
	String tournament = ""          //tournament name/description
	String date = ""                //the date of the tournament
	String ageStyle = ""            //concatenated age group and style
	boolean makeCopy = false
	String numberingStyle = ""
	/**
	 * Starts with a single BYE entry, so the list begins non-empty.
	 */
	def nameList = ["BYE"]
	def teamList = [""]
}
