/*
 * Runs the appointment workflow from end to end between DORA and DAVE through AppointmentManager,
 * the appointments panel and the reminders, and checks the XML files the server keeps for each
 * user under Store. The four tests run in Order and share server state. The three appointments
 * requested in the first test are accepted or declined in the second and cancelled in the third,
 * and all three show with their final statuses in the fourth. Only the first appointment is near
 * enough in time for its reminder and alarm to appear during the run.
 */
package garmeto.client;

import static garmeto.client.Members.await;
import static garmeto.client.Members.find;
import static garmeto.client.Members.open;
import static garmeto.client.Members.register;
import static garmeto.client.Members.show;
import static garmeto.client.Members.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaAppointment;
import garmeto.client.widget.panel.HAppointmentsPanel;
import garmeto.server.StandIn;
import garmeto.server.Store;
import garmeto.util.ByteVector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The appointment jobs: dora asks dave for three appointments; dave accepts one,
 * declines one and cancels one; dora's reminder shows the accepted one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppointmentJobsTest
{
    static final String DORA = "dora001", DAVE = "dave001";

    // minute precision: the table shows hours and minutes
    static final long NOW = System.currentTimeMillis()/60000*60000;

    /**
     * The first time is two minutes ahead, so its alarm can come during the last test. The other
     * two lie two and three days ahead.
     */
    static final long[] TIMES = {NOW+120000, NOW+2*86400000L, NOW+3*86400000L};

    @BeforeAll
    static void start() throws Exception
    {
        register(DORA, DAVE);
    }

    /**
     * @return uid's stored appointment for the time, or ""
     */
    static String stored(String uid, long time)
    {
        // Reads every file in uid's appointments folder and returns the first whose text holds
        // this exact dateTime element. An empty string rather than null stands for none, so the
        // tests compare against "" after a delete.
        File[] all = Store.dir(uid, "appointments").listFiles();

        return Arrays.stream(all).map(Store::read).filter(s -> s.contains("<dateTime>"+time+"</dateTime>"))
            .findFirst().orElse("");
    }

    /**
     * @return the name of uid's stored appointment for the time
     */
    static String storedName(String uid, long time)
    {
        // Returns the file name, not its text, and takes the first match. Indexing [0] throws when
        // no stored file holds the time, so this is called only while DAVE still keeps the
        // appointment.
        return Store.dir(uid, "appointments").list((d, n) -> Store.read(new File(d, n)).contains("<dateTime>"+time+"</dateTime>"))[0];
    }

    static String date(long time)
    {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(time);

        // Formats the time the way the panel's table shows it, so the result compares equal to
        // column 1 of a row. Later checks split it on the space into its date and time parts.
        return HAppointmentsPanel.extractDateTime(c);
    }

    /**
     * Signs in as uid, opens the appointments panel and waits for its table with that many rows.
     */
    static JTable appointments(String uid, int rows) throws Exception
    {
        signIn(uid);
        HAppointmentsPanel panel = new HAppointmentsPanel();
        HAppointmentsPanel.stopUpdate();
        show(panel);
        panel.init();
        // await polls until the table exists and holds exactly rows rows, because it may still be
        // empty right after init returns.
        await(() -> find(panel, JTable.class) != null && find(panel, JTable.class).getRowCount() == rows);

        return find(panel, JTable.class);
    }

    static String status(JTable t, long time)
    {
        // Looks for the row whose column 1 equals the formatted time and returns that row's status
        // from column 2. Returns null when no row matches.
        for (int row=0;row<t.getRowCount();row++)
            if (date(time).equals(t.getValueAt(row, 1)))
                return (String)t.getValueAt(row, 2);

        return null;
    }

    static boolean respond(MetaAppointment response)
    {
        // Wraps the response as a bare instruction and sends it to the default server and port.
        // The server's boolean answer is returned.
        ByteVector bv = new ByteVector(1);
        bv.setInstruction(response.getBytes());

        return ClientAdapter.booleanRequest(bv, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    }

    @Test
    @Order(1)
    void requestAppointments() throws Exception
    {
        // DORA is signed in, so the three requests go out from her to DAVE.
        signIn(DORA);
        // it looks every minute for accepted appointments due within the next one
        new AppointmentReminder(AppointmentReminder.NO_REMINDER);

        for (long time : TIMES)
            assertTrue(AppointmentManager.setAppointment(DAVE, "Europe/Berlin", time));

        // A request to a uid that does not exist is refused.
        assertFalse(AppointmentManager.setAppointment("nobody1", "Europe/Berlin", TIMES[0]));
        // Each request is stored on both sides: DAVE's copy has type 11, names DORA and starts as
        // Pending, and DORA's copy has type 7 and names DAVE.
        assertTrue(stored(DAVE, TIMES[0]).contains("<type>11</type><uid>dora001</uid>"));
        assertTrue(stored(DAVE, TIMES[0]).contains("<status>Pending</status>"));
        assertTrue(stored(DORA, TIMES[0]).contains("<type>7</type><uid>dave001</uid>"));
    }

    @Test
    @Order(2)
    void checkAndAnswerRequests() throws Exception
    {
        JTable t = appointments(DAVE, 3);
        // A request that DAVE has not opened yet shows the status "Pending [New]".
        assertEquals("Pending [New]", status(t, TIMES[0]));

        // double-click the first request and accept it
        open(t, 1, date(TIMES[0]));
        // await polls for DORA's copy, and DAVE's copy and DORA's HTML-escaped notice are checked
        // after it.
        await(() -> stored(DORA, TIMES[0]).contains("<status>Accepted</status>"));
        assertTrue(stored(DAVE, TIMES[0]).contains("<status>Accepted</status>"));
        assertTrue(stored(DORA, TIMES[0]).contains("dave001&lt;/b&gt; accepted"));

        // declining, as viewRequest sends it
        String file = storedName(DAVE, TIMES[1]);
        // The response names the request by DAVE's stored file name, which must be read first
        // because the decline deletes that file.
        MetaAppointment decline = new MetaAppointment();
        decline.addResponseInstruction(DORA, file, false);
        assertTrue(respond(decline));
        assertEquals("", stored(DAVE, TIMES[1]));
        assertTrue(stored(DORA, TIMES[1]).contains("<status>Declined</status>"));
        // Sending the same decline a second time is refused.
        assertFalse(respond(decline), "answered once only");
    }

    @Test
    @Order(3)
    void cancelAppointment() throws Exception
    {
        String file = storedName(DAVE, TIMES[2]);

        // A cancel with a null first argument and DAVE's file name removes DAVE's copy and marks
        // DORA's copy Cancelled.
        assertTrue(AppointmentManager.cancelAppointment(null, file, true));
        assertEquals("", stored(DAVE, TIMES[2]));
        assertTrue(stored(DORA, TIMES[2]).contains("<status>Cancelled</status>"));
    }

    @Test
    @Order(4)
    void reminderAppearsAtItsTime() throws Exception
    {
        // DORA's table keeps all three appointments with their final statuses, including the two
        // that DAVE no longer stores.
        JTable t = appointments(DORA, 3);
        assertEquals("Accepted", status(t, TIMES[0]));
        assertEquals("Declined", status(t, TIMES[1]));
        assertEquals("Cancelled", status(t, TIMES[2]));

        // reminded at sign-in of the accepted appointment only; each reminder closed as OK does
        List<String> reminders = new ArrayList<String>();
        // Holding the StandIn class lock keeps StandIn's presser from closing the reminder
        // dialogs, so this loop can read each one and hide it itself.
        synchronized (StandIn.class)
        {
            new AppointmentReminder(AppointmentReminder.ON_STARTUP_ONLY);

            // The loop ends after 20 polls of 200 ms, about four seconds, in which no dialog
            // appears. quiet goes back to 0 each time a reminder is found, so reminders that come
            // one after another are all counted.
            for (int quiet=0;quiet<20;quiet++, Thread.sleep(200))
            {
                JDialog reminder = Members.dialog("Garmeto - Appointment Reminder");

                if (reminder != null)
                {
                    reminders.add(Members.all(reminder, JLabel.class).stream().map(JLabel::getText).filter(s -> s != null && s.contains("appointment with")).findFirst().get());
                    SwingUtilities.invokeAndWait(() -> reminder.setVisible(false));
                    quiet = 0;
                }
            }
        }
        // Exactly one reminder is expected, for the Accepted appointment, and its text names the
        // date part of TIMES[0].
        assertEquals(1, reminders.size(), reminders.toString());
        assertTrue(reminders.get(0).contains(date(TIMES[0]).split(" ")[0]), reminders.get(0));

        // A one-element array lets the lambda at the end reach the dialog found here. The loop
        // waits up to 400 × 200 ms, about 80 seconds, for the alarm.
        JDialog[] alarm = new JDialog[1];
        for (int i=0;i<400 && alarm[0] == null;i++)
        {
            alarm[0] = Members.dialog("Garmeto - Your Appointment");
            Thread.sleep(200);
        }

        assertTrue(alarm[0] != null);
        // The alarm text recorded by StandIn.dialogs must name the time part of TIMES[0].
        assertTrue(StandIn.dialogs().stream().anyMatch(d -> d.contains("Your appointment with") && d.contains(date(TIMES[0]).split(" ")[1])));
        SwingUtilities.invokeAndWait(() -> alarm[0].dispose());
    }
}
