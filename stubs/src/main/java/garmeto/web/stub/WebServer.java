// Stand-in for the Eventful events service and the Garmeto web site (neither is part of the project).
package garmeto.web.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small web server for the client's garmeto.web classes, on the address of the
 * system property "garmeto.web" (default http://localhost:13180/):
 * <ul>
 * <li>GET events/search?location=&amp;keywords=&amp;date=&amp;page_number=&amp;page_size= : the events of
 * the data file (garmeto.web.data, default stubs/web, file events.txt) that match, one page, as XML;</li>
 * <li>GET events/ID : a page about the event; GET images/ID.png : its image;</li>
 * <li>POST upload?uid=&amp;name= : stores the body as garmeto.web.home/uid/name
 * (default user.home/garmeto-web); GET users/uid/name gives it back.</li>
 * </ul>
 */
public class WebServer
{
    private static final String DEFAULT_ADDRESS = "http://localhost:13180/";
    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static HttpServer server;

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("Web stand-in on " + address() + ", events from " + dataDir() + ", uploads in " + homeDir());
    }

    public static synchronized void start() throws IOException
    {
        if(server != null)
        {
            return;
        }
        URI uri = URI.create(address());
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", WebServer::handle);
        server.start();
    }

    public static synchronized void stop()
    {
        if(server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    static String address()
    {
        String address = System.getProperty("garmeto.web", DEFAULT_ADDRESS);
        return address.endsWith("/") ? address : address + "/";
    }

    static File dataDir()
    {
        return new File(System.getProperty("garmeto.web.data", "stubs/web"));
    }

    static File homeDir()
    {
        return new File(System.getProperty("garmeto.web.home", System.getProperty("user.home") + File.separator + "garmeto-web"));
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if(path.equals("/events/search"))
            {
                reply(ex, 200, "text/xml; charset=UTF-8", search(query).getBytes(StandardCharsets.UTF_8));
            }
            else if(path.startsWith("/events/") && find(path.substring(8)) != null)
            {
                reply(ex, 200, "text/html; charset=UTF-8", page(find(path.substring(8))).getBytes(StandardCharsets.UTF_8));
            }
            else if(path.startsWith("/images/") && path.endsWith(".png") && find(path.substring(8, path.length() - 4)) != null)
            {
                Event e = find(path.substring(8, path.length() - 4));
                reply(ex, 200, "image/png", Files.readAllBytes(new File(dataDir(), e.image).toPath()));
            }
            else if(path.equals("/upload") && "POST".equals(ex.getRequestMethod()) && safe(query.get("uid")) && safe(query.get("name")))
            {
                File f = new File(new File(homeDir(), query.get("uid")), query.get("name"));
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), ex.getRequestBody().readAllBytes());
                reply(ex, 200, "text/plain", "true".getBytes());
            }
            else if(path.startsWith("/users/") && path.split("/").length == 4 && safe(path.split("/")[2]) && safe(path.split("/")[3])
                && new File(homeDir(), path.substring(7)).isFile())
            {
                reply(ex, 200, "application/octet-stream", Files.readAllBytes(new File(homeDir(), path.substring(7)).toPath()));
            }
            else
            {
                reply(ex, 404, "text/plain", "not found".getBytes());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try(OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * A user id or file name that stays inside its folder.
     */
    private static boolean safe(String name)
    {
        return name != null && name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> map = new HashMap<String, String>();
        if(raw != null)
        {
            for(String pair : raw.split("&"))
            {
                int i = pair.indexOf('=');
                if(i > 0)
                {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /**
     * Lower-case words of a "+"-joined (or spaced) text, between spaces: " new zealand ".
     */
    private static String words(String text)
    {
        if(text == null)
        {
            return " ";
        }
        return " " + String.join(" ", text.toLowerCase().trim().split("[+\\s,/]+")) + " ";
    }

    private static String search(Map<String, String> query) throws IOException
    {
        List<Event> all = load();
        String location = words(query.get("location"));
        String keywords = words(query.get("keywords"));
        String date = query.get("date") == null ? "" : query.get("date");

        // a location that names a city of the data searches that city, else its country
        boolean namesCity = false;
        for(Event e : all)
        {
            namesCity |= location.contains(words(e.city));
        }
        String today = FORMAT.format(new Date()).substring(0, 10);
        List<Event> found = new ArrayList<Event>();
        for(Event e : all)
        {
            boolean place = location.isBlank() || location.contains(words(namesCity ? e.city : e.country));
            boolean topic = keywords.isBlank();
            for(String k : e.keywords)
            {
                topic |= keywords.contains(" " + k + " ");
            }
            // In this stub only "Future", "Past" and "Today" narrow the results by date, and any
            // other date value matches every event. Eventful, by contrast, also narrows by labels
            // such as "This Week", "Next Week" or a month name, and by exact date ranges.
            boolean when = date.equalsIgnoreCase("Future") ? e.stop.substring(0, 10).compareTo(today) >= 0
                : date.equalsIgnoreCase("Past") ? e.stop.substring(0, 10).compareTo(today) < 0
                : date.equalsIgnoreCase("Today") ? e.start.startsWith(today)
                : true;
            if(place && topic && when)
            {
                found.add(e);
            }
        }
        found.sort((a, b) -> a.start.compareTo(b.start));

        int size = number(query.get("page_size"), DEFAULT_PAGE_SIZE);
        int page = number(query.get("page_number"), 1);
        StringBuilder sb = new StringBuilder("<search>");
        sb.append("<total_items>").append(found.size()).append("</total_items>");
        sb.append("<page_size>").append(size).append("</page_size>");
        sb.append("<page_count>").append((found.size() + size - 1) / size).append("</page_count>");
        sb.append("<page_number>").append(page).append("</page_number>");
        sb.append("<events>");
        for(int i = (page - 1) * size; i < found.size() && i < page * size; i++)
        {
            Event e = found.get(i);
            sb.append("<event id=\"").append(esc(e.id)).append("\">");
            tag(sb, "title", e.title);
            tag(sb, "url", address() + "events/" + e.id);
            tag(sb, "description", e.description);
            tag(sb, "start_time", e.start);
            tag(sb, "stop_time", e.stop);
            tag(sb, "venue_name", e.venue);
            tag(sb, "venue_address", e.address);
            tag(sb, "city_name", e.city);
            tag(sb, "region_name", e.region);
            tag(sb, "postal_code", e.postcode);
            tag(sb, "country_name", e.country);
            tag(sb, "created", e.modified);
            tag(sb, "modified", e.modified);
            tag(sb, "image", address() + "images/" + e.id + ".png");
            sb.append("</event>");
        }
        return sb.append("</events></search>").toString();
    }

    private static int number(String value, int def)
    {
        try
        {
            int n = Integer.parseInt(value);
            return n > 0 ? n : def;
        }
        catch(NumberFormatException e)
        {
            return def;
        }
    }

    private static String page(Event e)
    {
        return "<html><head><title>" + esc(e.title) + "</title></head><body><h1>" + esc(e.title) + "</h1><p>" + esc(e.start)
            + " to " + esc(e.stop) + "</p><p>" + esc(e.venue) + ", " + esc(e.address) + ", " + esc(e.city) + ", " + esc(e.country)
            + "</p><p>" + esc(e.description) + "</p><img src=\"/images/" + esc(e.id) + ".png\"></body></html>";
    }

    private static void tag(StringBuilder sb, String name, String value)
    {
        sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Event find(String id) throws IOException
    {
        for(Event e : load())
        {
            if(e.id.equals(id))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Reads events.txt: one event a line, fields split by "|":
     * id|title|keywords|days from now|start time|hours|venue|address|city|region|postcode|country|image|description
     */
    private static List<Event> load() throws IOException
    {
        File file = new File(dataDir(), "events.txt");
        String modified = FORMAT.format(new Date(file.lastModified()));
        List<Event> list = new ArrayList<Event>();
        for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            if(line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Event e = new Event();
            e.id = f[0];
            e.title = f[1];
            e.keywords = Arrays.asList(f[2].toLowerCase().split("\\s+"));
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[3]));
            String[] hm = f[4].split(":");
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            cal.set(Calendar.SECOND, 0);
            e.start = FORMAT.format(cal.getTime());
            cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(f[5]));
            e.stop = FORMAT.format(cal.getTime());
            e.venue = f[6];
            e.address = f[7];
            e.city = f[8];
            e.region = f[9];
            e.postcode = f[10];
            e.country = f[11];
            e.image = f[12];
            e.description = f[13];
            e.modified = modified;
            list.add(e);
        }
        return list;
    }

    private static class Event
    {
        String id, title, start, stop, venue, address, city, region, postcode, country, image, description, modified;
        List<String> keywords;
    }
}
