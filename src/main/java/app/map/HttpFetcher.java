/*
 * Fetches a page over HTTP by trying a list of URLs in order, pass after pass, until one answers.
 * Callers fill the public fields and lists, then call execute(). It first folds the alias fields
 * into the main ones. Each request is then sent as a GET with query parameters, or as a POST of
 * the parameters or of a raw body, and 301 and 302 answers are followed by hand. Progress goes to
 * listener, validator can veto a response code, and the answer stream goes to streamConsumer.
 * readText, the default consumer, stores the text in buffer, which getText and getResponse read
 * back.
 */
package app.map;

import events.EventContext;
import app.http.ParamList;
import app.widget.AppUtils;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class HttpFetcher {

   /**
    * Holds URL objects, already rerouted by localHost when added; execute tries them in list order
    * and stops at the first success.
    */
   public final ArrayList urls;
   /**
    * Sent as a query string: appended to each URL for a GET, or written as the request body for a
    * POST, where it takes precedence over body.
    */
   public final ParamList params;
   /**
    * Each entry is set after the fixed User-Agent, so a User-Agent entry here replaces it.
    */
   public final ParamList headers;
   public boolean post;
   /**
    * Base timeouts in milliseconds for the first pass; later passes grow them. Zero, the default,
    * goes to HttpURLConnection unchanged, where it means no timeout.
    */
   public int connectTimeout;
   public int readTimeout;
   /**
    * Number of passes over all URLs; zero or a negative value still gives one pass.
    */
   public int retries;
   /**
    * When set, it gets the response code, and a false result makes execute return false at once,
    * without trying further URLs or passes.
    */
   public EventContext validator;
   public PageListener listener;
   public String body;
   /**
    * Only when true is the answer stream handed to streamConsumer; otherwise execute only looks at
    * the status.
    */
   public boolean doInput;
   /**
    * Filled by readText; stays null until a read completes.
    */
   public StringBuilder buffer;
   public StreamConsumer streamConsumer;
   // other names of the fields above, as some callers set them; execute() takes them over:
   // usePost = post; retryOnFailure, doInputAllowed, hasInput, useInput = doInput; retryDelay =
   // connectTimeout; postBody = body; responseValidator = validator; outputHandler = streamConsumer
   public boolean usePost;
   public boolean retryOnFailure, doInputAllowed, hasInput, useInput;
   public int retryDelay;
   public String postBody;
   public EventContext responseValidator;
   public StreamConsumer outputHandler;

   /**
    * Setting "app.hosts" (a JVM system property, e.g. http://127.0.0.1:8089) sends every URL
    * https://HOST/PATH?Q to APP_HOSTS/HOST/PATH?Q, the host kept as the first path segment; unset,
    * the URL stays as it is.
    */
   public static String localHost(String url) {
      // The property is read on each call, and addUrl calls this when a URL is added, so setting
      // it later does not change URLs already in urls.
      String hosts = System.getProperty("app.hosts");
      if (hosts == null || hosts.isEmpty() || url == null) {
         return url;
      }
      int scheme = url.indexOf("://");
      if (scheme < 0) {
         return url;
      }
      String base = hosts.endsWith("/") ? hosts.substring(0, hosts.length() - 1) : hosts;
      // a web socket URL keeps its kind: ws(s)://HOST/PATH becomes ws://127.0.0.1:8089/HOST/PATH
      if (url.startsWith("ws") && base.startsWith("http")) {
         base = "ws" + base.substring(4);
      }
      return base + "/" + url.substring(scheme + 3);
   }

   public HttpFetcher() {
      this.urls = new ArrayList();
      this.params = new ParamList(1);
      this.headers = new ParamList(1);
      this.post = false;
      this.listener = new AppUtils(2);
      // Default consumer, replaced by outputHandler when that is set before execute.
      this.streamConsumer = this::readText;
   }

   public final void addParam(String name, String value) {
      this.params.entries.add(new NameValuePair(name, value));
   }

   public final void addUrl(String url) {
      try {
         // A URL that is malformed after rerouting is silently dropped, so urls can hold fewer
         // entries than there were calls.
         this.urls.add(new URL(localHost(url)));
      } catch (MalformedURLException ignoredException) {
      }
   }

   public final boolean execute() {
      // Alias fields can only switch flags on, or override when non-zero or non-null. Because the
      // merge writes into the main fields, their effect stays for later calls.
      this.post |= this.usePost;
      this.doInput |= this.retryOnFailure || this.doInputAllowed || this.hasInput || this.useInput;
      if (this.retryDelay != 0) {
         this.connectTimeout = this.retryDelay;
      }
      if (this.postBody != null) {
         this.body = this.postBody;
      }
      if (this.responseValidator != null) {
         this.validator = this.responseValidator;
      }
      if (this.outputHandler != null) {
         this.streamConsumer = this.outputHandler;
      }
      int connectTimeout = this.connectTimeout;
      int readTimeout = this.readTimeout;
      // attempts is max(retries, 1), so a retries of 0 or below still gives one pass.
      int attempts = Math.max(this.retries, 1);

      for (int attempt = 0; attempt < attempts; ++attempt) {
         // Each pass adds the base times the pass number, giving 1, 2, 4 and 7 times the base over
         // the first four passes; e.g. a base of 1000 ms gives 1000, 2000, 4000, 7000.
         connectTimeout += this.connectTimeout * attempt;
         readTimeout += this.readTimeout * attempt;

         // Each pass tries every URL in order; the first that succeeds ends execute with true.
         for (int i = 0; i < this.urls.size(); ++i) {
            URL url = (URL) this.urls.get(i);
            if (!this.post && this.params.entries.size() > 0) {
               try {
                  url = new URL(url.toExternalForm() + (url.getQuery() == null ? "?" : url.getQuery().isEmpty() ? "" : "&") + this.params.toQueryString());
               } catch (MalformedURLException ignoredException2) {
               }
            }

            // set once the server has answered; a later failure other than a timeout then ends the fetch
            boolean responded = false;
            boolean retry = true;

            // Runs again only after a 301 or 302, with url set to the Location resolved against
            // the current URL. Each round opens a new connection and resends the same method and
            // data.
            while (retry) {
               retry = false;

               try {
                  // Reports the URL index, again on every redirect round.
                  this.listener.onProgress(i);
                  HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                  connection.setRequestProperty(
                     "User-Agent",
                     "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"
                  );

                  try {
                     connection.setConnectTimeout(connectTimeout);
                     connection.setReadTimeout(readTimeout);

                     for (int j = 0; j < this.headers.entries.size(); ++j) {
                        connection.setRequestProperty(
                           this.headers.entries.get(j).name, this.headers.entries.get(j).value
                        );
                     }

                     if (!this.post) {
                        connection.setRequestMethod("GET");
                     } else {
                        connection.setRequestMethod("POST");
                     }

                     if (this.doInput) {
                        connection.setDoInput(true);
                     }

                     // handled: the page update was already reported; validated: the response code was already accepted
                     boolean handled = false;
                     boolean validated = false;

                     // A POST with parameters writes them and ignores body; one with only body
                     // writes that. One with neither sends nothing and goes on as a GET would.
                     if (this.post) {
                        if (this.params.entries.size() > 0) {
                           connection.setDoOutput(true);
                           OutputStream out = connection.getOutputStream();

                           try {
                              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

                              try {
                                 writer.write(this.params.toQueryString());
                                 // Reported as soon as the parameters are written, before any
                                 // answer; with a validator it is reported a second time below.
                                 this.listener.onPageUpdate(i, url.toExternalForm());
                              } finally {
                                 try {
                                    writer.close();
                                 } catch (IOException ignoredException15) {
                                 }
                              }
                           } finally {
                              try {
                                 out.close();
                              } catch (IOException ignoredException14) {
                              }
                           }

                           // HttpURLConnection follows same-protocol redirects itself by default,
                           // so a 301 or 302 seen here is one it did not follow, such as a switch
                           // between http and https.
                           int responseCode = connection.getResponseCode();
                           if (responseCode == 301 || responseCode == 302) {
                              url = new URL(url, connection.getHeaderField("Location"));
                              retry = true;
                              continue;
                           }

                           if (this.validator != null) {
                              connection.getResponseMessage();
                              this.listener.onPageUpdate(i, url.toExternalForm());
                              if (!this.validator.validate(responseCode)) {
                                 return false;
                              }

                              validated = true;
                              responded = true;
                           }

                           // Marked handled even without a validator, so without doInput this POST
                           // returns true for any code other than 301 and 302.
                           handled = true;
                        } else if (this.body != null) {
                           connection.setDoOutput(true);
                           OutputStream out = connection.getOutputStream();

                           try {
                              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

                              try {
                                 writer.write(this.body);
                              } finally {
                                 try {
                                    writer.close();
                                 } catch (IOException ignoredException7) {
                                 }
                              }
                           } finally {
                              try {
                                 out.close();
                              } catch (IOException ignoredException9) {
                              }
                           }

                           int responseCode = connection.getResponseCode();
                           if (responseCode == 301 || responseCode == 302) {
                              url = new URL(url, connection.getHeaderField("Location"));
                              retry = true;
                              continue;
                           }

                           if (this.validator != null) {
                              connection.getResponseMessage();
                              this.listener.onPageUpdate(i, url.toExternalForm());
                              if (!this.validator.validate(responseCode)) {
                                 return false;
                              }

                              handled = true;
                              validated = true;
                              responded = true;
                           }
                        }
                     }

                     // getInputStream throws on error codes such as 404 before responded is set,
                     // so such a URL is skipped and the next one is tried.
                     if (this.doInput) {
                        InputStream inputStream = connection.getInputStream();

                        try {
                           if (!handled) {
                              this.listener.onPageUpdate(i, url.toExternalForm());
                           }

                           // From here, a failure other than a timeout, including one thrown by
                           // streamConsumer, makes execute return false instead of trying the next
                           // URL. The flag also stays set across a redirect round.
                           responded = true;

                           // Skipped only when a validator already accepted the code in a POST
                           // branch, so no code is checked twice.
                           if (!validated) {
                              int responseCode = connection.getResponseCode();
                              if (responseCode == 301 || responseCode == 302) {
                                 url = new URL(url, connection.getHeaderField("Location"));
                                 retry = true;
                                 continue;
                              }

                              if (this.validator != null) {
                                 connection.getResponseMessage();
                                 if (!this.validator.validate(responseCode)) {
                                    return false;
                                 }
                              }
                           }

                           // The stream is closed right after, whatever the consumer does, so the
                           // consumer must read all it needs before returning.
                           this.streamConsumer.consume(inputStream);
                        } finally {
                           if (inputStream != null) {
                              try {
                                 inputStream.close();
                              } catch (IOException ignoredException) {
                              }
                           }
                        }

                        return true;
                     }

                     // Reached without doInput when no POST branch handled the answer, as for a
                     // GET or a body POST without validator.
                     if (!handled) {
                        if (this.validator != null) {
                           // The stream is opened only to get the status, and its content is
                           // closed unread. An error code makes getInputStream throw before
                           // responded is set, so the next URL is tried.
                           connection.setDoInput(true);
                           InputStream inputStream = connection.getInputStream();
                           this.listener.onPageUpdate(i, url.toExternalForm());
                           responded = true;

                           try {
                              int responseCode = connection.getResponseCode();
                              if (responseCode == 301 || responseCode == 302) {
                                 url = new URL(url, connection.getHeaderField("Location"));
                                 retry = true;
                                 continue;
                              }

                              connection.getResponseMessage();
                              if (!this.validator.validate(responseCode)) {
                                 return false;
                              }
                           } finally {
                              try {
                                 inputStream.close();
                              } catch (IOException ignoredException) {
                              }
                           }

                           return true;
                        }

                        // Without validator or doInput, any status other than 301 and 302, errors
                        // included, counts as success.
                        connection.connect();
                        this.listener.onPageUpdate(i, url.toExternalForm());
                        int responseCode = connection.getResponseCode();
                        if (responseCode == 301 || responseCode == 302) {
                           url = new URL(url, connection.getHeaderField("Location"));
                           retry = true;
                           continue;
                        }
                     }

                     return true;
                  } finally {
                     connection.disconnect();
                  }
               } catch (IOException exception) {
                  // A timeout never ends the fetch; the loop moves on to the next URL, and later
                  // passes retry with longer timeouts.
                  if (!(exception instanceof SocketTimeoutException) && responded) {
                     return false;
                  }
               }
            }
         }
      }

      // Reached when every pass failed or urls is empty.
      return false;
   }

   /** The default consumer: reads the answer as UTF-8 text into buffer. */
   public final void readText(InputStream inputStream) throws IOException {
      // The reader is not closed here; execute closes the underlying stream.
      java.io.Reader reader = new java.io.InputStreamReader(inputStream, StandardCharsets.UTF_8);
      StringBuilder text = new StringBuilder();
      char[] chars = new char[8192];
      for (int n; (n = reader.read(chars)) != -1; ) {
         text.append(chars, 0, n);
      }
      // buffer is replaced only after the whole answer is read, so a failed read leaves the
      // previous text in place.
      this.buffer = text;
   }

   public final String getResponse() {
      return getText();
   }

   public final String getText() {
      // Gives an empty string before any completed read, the same as for an empty answer.
      return this.buffer == null ? "" : this.buffer.toString();
   }
}
