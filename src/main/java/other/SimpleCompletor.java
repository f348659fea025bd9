package other;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A simple completor which uses a sorted set to find matching candidates.
 */
public class SimpleCompletor {
	   SortedSet<String>	candidates;
	   String 				delimiter;

	   public SimpleCompletor()
	   {
	   }

	   public SimpleCompletor( String candidateString) {
		   this( new String[] {candidateString} );
	   }

	   public SimpleCompletor( String[] candidateStrings) {
	      setCandidateStrings(candidateStrings);
	   }

	   public SimpleCompletor( Reader candidates )
	      throws IOException
	   {
	      this( getStrings( candidates));
	   }

	   public SimpleCompletor( InputStream in )
	      throws IOException
	   {
	      this( getStrings( new InputStreamReader(in)));
	   }


	   private static String[] getStrings( Reader in ) throws IOException {
	      Reader reader = in instanceof BufferedReader ?
	         in :
	         new BufferedReader(in);

	      String line;
	      List<String>	words = new LinkedList<String>();

	      while( ( line = ((BufferedReader)reader).readLine() ) != null ) {
	         StringTokenizer tok = new StringTokenizer(line);
	         while(tok.hasMoreTokens()) {
	            words.add(tok.nextToken());
	         }
	      }

	      return words.toArray( new String[words.size()]);
	   }


	   /**
	    * @param buffer The buffer to be completed.
	    * @param clist the list of completions to populate
	    */
	   public int complete(String buffer, int cursor, List<String> clist) {
	      String start = (buffer == null) ? "" : buffer;

	      SortedSet<String> matches = candidates.tailSet(start);

	      for (Iterator<String> i = matches.iterator(); i.hasNext();) {
	         String can = i.next();

	         // Does the start of this candidate match the buffer?
	         if (!can.startsWith(start)) {
	            break;
	         }

	         if (delimiter != null) {
	            int index = can.indexOf(delimiter, cursor);

	            if (index != -1) {
	               can = can.substring(0, index + 1);
	            }
	         }

	         clist.add(can);
	      }

	      if (clist.size() == 1) {
	         clist.set(0, clist.get(0) + " ");
	      }

	      return (clist.size() == 0) ? (-1) : 0;
	   }

	   public int complete(String start, List<String> clist) {

	      if (start == null || start.isEmpty() || clist==null)
	         return 0;

	      clist.clear();

	      SortedSet<String> matches = candidates.tailSet(start);

	      for (Iterator<String> i = matches.iterator(); i.hasNext();) {
	         String can = i.next();

	         // does the start of this candidate match the buffer?
	         if (!can.startsWith(start)) {
	            break;
	         }

	         clist.add(can);
	      }

	      return clist.size();
	   }
	   /** Set the delimiter that a CandidateListCompletionHandler
	    * should use to identify word boundaries.
	    * @param delimiter The delimiter for breaking words.
	    */
	   public void setDelimiter(String delimiter)
	   {
	      this.delimiter = delimiter;
	   }
	   public String getDelimiter()
	   {
	      return delimiter;
	   }
	   public void setCandidates(SortedSet<String> candidates)
	   {
	      this.candidates = candidates;
	   }
	   public SortedSet<String> getCandidates()
	   {
	      return Collections.unmodifiableSortedSet(candidates);
	   }
	   public void setCandidateStrings(String[] strings)
	   {
	      setCandidates(new TreeSet<String>(Arrays.asList(strings)));
	   }
	   /** Add a candidate to the tree map of available completions.
	    * @param  candidateString A string that is considered a possible completion.
	    */
	   public void addCandidateString(String candidateString)
	   {
	      if (candidateString == null) return;

	      if (candidates == null)
	      {
	         String tmp[] = new String[1];
	         tmp[0] = candidateString;
	         this.setCandidateStrings(tmp);
	         return;
	      }
	      candidates.add(candidateString);
	      return;
	   }
	   /** Add a candidate to the tree map of available completions.
	    * @param candidateString A string array that is considered a possible completion.
	    */
	   public void addCandidateString(String[] candidateString)
	   {
	      if (candidateString == null) return;

	      if (candidates == null)
	      {
	         this.setCandidateStrings(candidateString);
	         return;
	      }

	      for (int i = 0; i < candidateString.length; i++)
	         candidates.add(candidateString[i]);
	      return;
	   }

}
