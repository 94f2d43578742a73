import com.pridaria.reports.ReceiverException;
import com.pridaria.reports.ReportReceiver;

import java.io.InputStream;

/**
 * Fetches a report from a Report Engine and copies it to standard output.
 *
 * java -cp target/classes examples/GetReport.java URL USER PASSWORD CONNECTION ACCOUNT REPORT [FORMAT [FROM TILL]]
 */
public class GetReport {

  public static void main(String[] args) throws Exception {
    // Dates apply only as a pair; a lone FROM, given with eight arguments, is ignored.
    String from = args.length > 8 ? args[7] : ReportReceiver.SINCE_OPEN;
    String till = args.length > 8 ? args[8] : ReportReceiver.TILL_NOW;
    try {
      // The call takes URL, CONNECTION, REPORT, USER, PASSWORD, ACCOUNT, which is not the command
      // line's order.
      InputStream report = (args.length > 6)
          ? ReportReceiver.getReport(args[0], args[3], args[5], args[1], args[2], args[4], "en", from, till, args[6], null)
          : ReportReceiver.getReport(args[0], args[3], args[5], args[1], args[2], args[4], "en", from, till, null);
      report.transferTo(System.out);
      System.out.flush();
    } catch (ReceiverException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
