/*
 * Covers the app's small I/O needs: writing a private file by name, reading a file by full path,
 * and a POST request that returns the reply as text. Both readers turn any IOException into an
 * empty string.
 */
package net.alrolin.openvpn;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class Modclass {
    //写入应用文件目录下的文件, 第四个参数各调用处都为""
    public void writeFile(Context context, String name, String text, String unused) throws IOException {
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    public String readFile(String path) {
        try {
            // Takes an absolute path, unlike writeFile, which takes a bare name inside the app's
            // files directory; a missing file ends in the catch and gives "".
            return readAll(new FileInputStream(path));
        } catch (IOException e) {
            return "";
        }
    }

    //POST data 到 url, 返回应答文本, 无应答时返回""
    public String getHttp(String url, String data) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput(true) makes HttpURLConnection send data as a POST body; an HTTP error
            // status makes getInputStream throw, so that case also returns "".
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            return readAll(conn.getInputStream());
        } catch (IOException e) {
            return "";
        }
    }

    private String readAll(InputStream in) throws IOException {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream; an empty stream has no token and gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        in.close();
        return text;
    }
}
