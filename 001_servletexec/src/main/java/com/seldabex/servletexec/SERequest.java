package com.seldabex.servletexec;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the container, resolved to a file under the document roots.
 */
public class SERequest extends HttpServerRequest {
  /**
   * The document roots, searched in order.
   */
  public static List<String> root = new ArrayList<String>();
  /**
   * The additional document roots, searched after the document roots.
   */
  static List<String> addlRoot = new ArrayList<String>();

  public SERequest(Socket socket) throws IOException {
    super(socket);
  }

  /**
   * The file the request path names under the roots, then under the additional roots; null when
   * there is none.
   */
  public File getFile() throws IOException {
    String path = uri;
    if (path.indexOf('?') >= 0) {
      path = path.substring(0, path.indexOf('?'));
    }
    path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    List<String> roots = new ArrayList<String>(root);
    roots.addAll(addlRoot);
    for (String dir : roots) {
      File base = new File(dir).getCanonicalFile();
      File file = new File(base, path).getCanonicalFile();
      // only files inside the root are served
      if (file.isFile() && file.getPath().startsWith(base.getPath() + File.separator)) {
        return file;
      }
    }
    return null;
  }
}
