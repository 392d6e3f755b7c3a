package app.widget;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import P0.k_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import S0.A_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import U1.B_2;
*/

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;

import app.map.BillingCallbacks;
import app.map.BillingException;
import app.map.PageListener;

import com.google.android.material.tabs.TabLayout;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import d1.g_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import e2.h;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import f1.d_2;
import f1.i_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import i2.b_2;
*/

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.pool.FactoryPools;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import k0.t_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import m.m_2;
*/

/* Left out of the build: library-internal role (see README, "Left out of the build").
import q2.n_2;
*/

public class AppUtils implements BillingCallbacks, PageListener, ResourceEncoder<GifDrawable>, Lifecycle, FactoryPools.Factory<List<Object>> {

    public static AppUtils instance;

    public final int type;

    public AppUtils(int type) {
        this.type = type;
    }
	
/* Left out of the build: library-internal role (see README, "Left out of the build").
	 public static RectF getTabBounds(TabLayout tabLayout, View tabView) {
        if (tabView == null) {
            return new RectF();
        }

        // A tab view's bounds are fitted to its content, but never narrower than the
        // minimum indicator width; any other view uses its whole bounds.
        h tabViewContentView;
        RectF bounds;
        // When tabLayout.G is set, or the view is not an h, the indicator follows the whole tab
        // rather than its content.
        if (tabLayout.G || !(tabView instanceof h)) {
            bounds = new RectF(tabView.getLeft(), tabView.getTop(), tabView.getRight(), tabView.getBottom());
        } else {
            tabViewContentView = (h) tabView;
            int tabContentWidth = tabViewContentView.getContentWidth();
            int tabContentHeight = tabViewContentView.getContentHeight();
            // 24 is converted through the view's context, so the floor is density dependent;
            // content narrower than that is widened around the same centre.
            int minIndicatorWidth =
                    (int) B_2.d(tabView.getContext(), 24);
            if (tabContentWidth < minIndicatorWidth) {
                tabContentWidth = minIndicatorWidth;
            }

            int tabViewCenterX = (tabView.getLeft() + tabView.getRight()) / 2;
            int tabViewCenterY = (tabView.getTop() + tabView.getBottom()) / 2;
            // Halving with integer division can drop one pixel on odd widths, e.g. width 25 at
            // centre 100 gives 88 to 112.
            int contentLeft = tabViewCenterX - tabContentWidth / 2;
            int contentTop = tabViewCenterY - tabContentHeight / 2;
            int contentRight = tabViewCenterX + tabContentWidth / 2;
            int contentBottom = tabViewCenterY + tabContentHeight / 2;
            bounds = new RectF(contentLeft, contentTop, contentRight, contentBottom);
        }

        return bounds;
    }
	
	public static AppUtils fromStyleResource(
			Context context, int calendarItemStyle) {
		// A style id of 0 is rejected before obtaining attributes, since no style could be read
		// from it.
		y4.h.f(
				calendarItemStyle != 0, "Cannot create a CalendarItemStyle with a styleResId of 0");
		TypedArray calendarItemStyleAttributes =
				context.obtainStyledAttributes(calendarItemStyle, D1.a_2.q);
		// Index 1 is read as the end inset and index 2 as the top, so the attribute array order
		// differs from the Rect argument order.
		int insetStart = calendarItemStyleAttributes.getDimensionPixelOffset(0, 0);
		int insetTop = calendarItemStyleAttributes.getDimensionPixelOffset(2, 0);
		int insetEnd = calendarItemStyleAttributes.getDimensionPixelOffset(1, 0);
		int insetBottom = calendarItemStyleAttributes.getDimensionPixelOffset(3, 0);
		Rect insets = new Rect(insetStart, insetTop, insetEnd, insetBottom);
		b_2.Q(context, calendarItemStyleAttributes, 4);
		b_2.Q(context, calendarItemStyleAttributes, 9);
		b_2.Q(context, calendarItemStyleAttributes, 7);
		calendarItemStyleAttributes.getDimensionPixelSize(8, 0);
		b2.k_2.a(
						context,
						calendarItemStyleAttributes.getResourceId(5, 0),
						calendarItemStyleAttributes.getResourceId(6, 0),
						new b2.a_2(0))
				.a();
		// The TypedArray is recycled only after every attribute is read; reading after this is not
		// allowed.
		calendarItemStyleAttributes.recycle();
		AppUtils style = new AppUtils(7);
		y4.h.h(insets.left);
		y4.h.h(insets.top);
		y4.h.h(insets.right);
		y4.h.h(insets.bottom);
		return style;
	}
	
	public static boolean deleteSpansAroundCursor(
            m0.b_2 connection, Editable text, int beforeLength, int afterLength, boolean inCodePoints) {
        if (text == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }

        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);

        // Only a collapsed cursor is handled; a selection or no selection returns false.
        if (start == -1 || end == -1 || start != end) {
            return false;
        }

        // start_ and end_ hold the final range, or -1 when the requested span would split a
        // surrogate pair; start and end are cursors moved while counting.
        int start_ = start;
        int end_ = end;
        if (inCodePoints) {
            int numCharsBefore = Math.max(beforeLength, 0);

            boolean passedSurrogate = false;
            int length = text.length();
            if (start < 0 || length < start) {
                start_ = -1;
            } else {
                // Walks left one code point at a time: a low surrogate must be followed, going
                // left, by a high surrogate, so a pair counts once. Reaching the text start
                // mid-pair fails; reaching it cleanly clamps to 0.
                while (numCharsBefore != 0) {
				start --;
                    if (start < 0) {
                        start_ = passedSurrogate ? -1 : 0;
                        break;
                    }
                    char c = text.charAt(start);

                    if (passedSurrogate) {
                        if (!Character.isHighSurrogate(c)) {
                            start_ = -1;
                            break;
                        }
                        passedSurrogate = false;
                        numCharsBefore--;
                    } else if (!Character.isSurrogate(c)) {
                        numCharsBefore--;
                    } else {
                        if (Character.isHighSurrogate(c)) {
                            // A high surrogate here means the cursor sits inside a surrogate pair.
                            start_ = -1;
                            break;
                        }
                        passedSurrogate = true;
                    }
                }
                if (numCharsBefore == 0) {
                    start_ = start;
                }
            }

            // Find the end of the range deleted after the cursor.
            int numCharsAfter = Math.max(afterLength, 0);

            passedSurrogate = false;
            length = text.length();
            if (end < 0 || length < end) {
                end_ = -1;
            } else {
                // Walks right the same way: a high surrogate must be followed by a low one.
                // Running off the end mid-pair fails; otherwise the range stops at the text
                // length.
                while (numCharsAfter != 0) {
                    if (end >= length) {
                        end_ = passedSurrogate ? -1 : end;
                        break;
                    }
                    char c = text.charAt(end);

                    if (passedSurrogate) {
                        if (!Character.isLowSurrogate(c)) {
                            end_ = -1;
                            break;
                        }
						end ++;
                        passedSurrogate = false;
                        numCharsAfter--;
                    } else if (!Character.isSurrogate(c)) {
					end ++;
                        numCharsAfter--;
                    } else {
                        if (Character.isLowSurrogate(c)) {
                            // A low surrogate here means the cursor sits inside a surrogate pair.
                            end_ = -1;
                            break;
                        }
                        end ++;
                        passedSurrogate = true;
                    }
                }
                if (numCharsAfter == 0) {
                    end_ = end;
                }
            }
        } else {
            // In UTF-16 units the range is just clamped to the text, with no check for splitting a
            // pair.
            start_ = Math.max(start - beforeLength, 0);
            end_ = Math.min(end + afterLength, text.length());
        }
        if (start_ == -1 || end_ == -1) {
            return false;
        }
        t_2[] spans = text.getSpans(start_, end_, t_2.class);

        // Deletion only happens when a t_2 span touches the range; the range is widened to cover
        // each such span whole, so a span is never left half deleted. With no such span nothing is
        // deleted and false is returned, leaving the caller to handle the delete.
        if (spans != null && spans.length > 0) {
            for (t_2 span : spans) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);

                start_ = Math.min(spanStart, start_);
                end_ = Math.max(spanEnd, end_);
            }

            start_ = Math.max(start_, 0);
            end_ = Math.min(end_, text.length());

            // Batch edit groups the delete so the connection sees one change.
            connection.beginBatchEdit();
            text.delete(start_, end_);
            connection.endBatchEdit();
            return true;
        }
        return false;
    }
*/
	 
	    private final void ignoreValue(Object value) {}

    @Override
    public void addListener(LifecycleListener session) {  
		session.onStart();
	}

    @Override
    public void removeListener(LifecycleListener session) {}

/* Left out of the build: library-internal role (see README, "Left out of the build").
    @Override
    public void a(m_2 state, boolean success) {}
*/

    @Override
    public void onBillingError(BillingException error) {} 

    @Override
    public void onServiceDisconnected() {}

    @Override
    public void onProductDetailsLoaded(List productDetails, BillingException error) {}

    @Override
    public void onPurchasesLoaded(int responseCode, List purchases) {}

    @Override
    public void onAcknowledged(int code) {}

    @Override
    public void onPageUpdate(int total, String location) {} 
	
	@Override
	public void onProgress(int progress){}

    @Override
    public void onMessage(int messageType, String message) {}
	
	@Override
	public void onFinished(){}

/* Left out of the build: library-internal role (see README, "Left out of the build").
    @Override
    public boolean l(m_2 contentType) {
	    return false;
	}
*/

    @Override
    public boolean encode(Resource<GifDrawable> data, File file, Options options) {
        GifDrawable drawable = data.get();
        boolean success;

        // The data is written from a read-only view so the drawable's own buffer position is not
        // changed.
        ByteBuffer buffer = drawable.getBuffer().asReadOnlyBuffer();
        try {
           ByteBufferUtil.toFile(buffer , file);
            success = true;
        } catch (IOException e) {
            // Any IOException is reported as false rather than thrown; the warning is logged only
            // at WARN level or above for this tag.
            if (Log.isLoggable("GifEncoder", 5)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e);
            }
            success = false;
        }

        return success;
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return EncodeStrategy.SOURCE;
    }
	
	  @Override
    public List<Object> create() {
        return new ArrayList<>();
    }
/* Left out of the build: library-internal role (see README, "Left out of the build").
	
	  @Override
    public void initialize(HttpRequest httpRequest) {
	    httpRequest.a_4 = this;
    }
*/
	
	public Signature[] getSignatures(android.content.pm.PackageManager packageManager, String packageName)
			throws android.content.pm.PackageManager.NameNotFoundException {
			return packageManager.getPackageInfo(
			packageName,
			android.content.pm.PackageManager.GET_SIGNATURES).signatures;
	  }
/* Left out of the build: library-internal role (see README, "Left out of the build").
	  
	  public void applyMethodOverride(HttpRequest request) {
	            String method = request.j;
				boolean methodOverride;
	            // POST is sent unchanged. GET is rewritten as POST when its URL exceeds 2048
	            // characters or the transport does not support GET; any other method is rewritten
	            // only when unsupported.
	            if (method.equals("POST")) {
                methodOverride = false;
            } else if (method.equals("GET")) {
                // Check if the URL length is too long.
                methodOverride =
                        request.k.d().length()
                                > 2048 || !request.i.c(method);
            } else {
                methodOverride = !request.i.c(method);
            }
			if (methodOverride) {
                String httpMethod = request.j;
                // The original method is saved in httpMethod before switching to POST so it can be
                // sent in X-HTTP-Method-Override.
                request.d("POST");
                request.b.i(httpMethod, "X-HTTP-Method-Override");
                if (httpMethod.equals("GET")) {
                    // For a GET, the query moves into the body: the URL is cloned into the content
                    // before request.k is cleared, otherwise the parameters would be lost.
                    GenericUrl url = request.k.clone();
                    q2.m_2 content =
                            new q2.m_2(n_2.a_4);
                    content.f = url;
                    request.h_2 = content;
                    request.k.clear();
                } else if (request.h_2 == null) {
                    request.h_2 = new q2.d_2();
                }
            }
	  }
	  
    public boolean isCompositeText(CharSequence text) {
	    return text instanceof Q.e;
	}

    public void updateIndicatorBounds(TabLayout tabLayout, View startTab, View endTab, float amount, Drawable indicator) {
        RectF startBounds = getTabBounds(tabLayout, startTab);
        RectF endBounds = getTabBounds(tabLayout, endTab);

        // Only left and right are interpolated between the two tabs by amount; top and bottom keep
        // the indicator's current values.
        indicator.setBounds(
                // left
                E1.a_2.c(amount, (int) startBounds.left, (int) endBounds.left),
                // top
                indicator.getBounds().top,
                // right
                E1.a_2.c(amount, (int) startBounds.right, (int) endBounds.right),
                // bottom
                indicator.getBounds().bottom);
    }
*/
	
	public double[] toLatLng(double easting, double northing, int zone, String letter){	
      double[] ll = {0d, 0d};
	  String hemisphere;
	  // Latitude bands A to M, without I, are south of the equator; any other letter, including an
	  // unknown one, is treated as northern. A multi-letter or empty string still goes through
	  // contains().
	  if ("ACDEFGHJKLM".contains(letter)) {
        hemisphere = "S";
      } else {
        hemisphere = "N";
      }
    	       
        if (hemisphere.equals("S")) {
            // Southern northings carry a 10,000,000 m false origin at the equator; this turns them
            // into a distance from the equator, and the latitude is negated again at the end.
            northing = 10000000 - northing;
        }

        // Northing is scaled back by the UTM central scale factor 0.9996 before solving for the
        // footprint latitude; 6378137 is the WGS84 equatorial radius in metres.
        double m = northing / 0.9996;
        double e = 0.081819191;
        double e1sq = 0.006739497;
        double mu = m / (6378137 * (1 - Math.pow(e, 2) / 4 - 3 * Math.pow(e, 4) / 64 - 5 * Math.pow(e, 6) / 256));
        double e1 = (1 - Math.pow(1 - Math.pow(e, 2), 0.5)) / (1 + Math.pow(1 - Math.pow(e, 2), 0.5));
        // Calculate Footprint Latitude
        double phi1Rad = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu) + (21 * Math.pow(e1, 2) / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu) + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu) + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double n = 6378137 / Math.pow(1 - Math.pow(e * Math.sin(phi1Rad), 2), 0.5);
        double r = 6335439.327128563 / Math.pow(1 - Math.pow(e * Math.sin(phi1Rad), 2), 1.5);
        double t = Math.tan(phi1Rad);
        double c = Math.pow(Math.cos(phi1Rad), 2) * e1sq;
        // False easting of 500,000 m puts the zone's central meridian at this easting, so a is
        // zero on the meridian.
        double a = (500000 - easting) / (0.9996 * n);
        double dlong = a - (1 + 2 * Math.pow(t, 2) + c) * Math.pow(a, 3) / 6 + (5 - 2 * c + 28 * Math.pow(t, 2)-3 * Math.pow(c, 2) + 8 * e1sq + 24 * Math.pow(t, 4)) * Math.pow(a, 5) / 120;
        double latRad = phi1Rad - (n * Math.tan(phi1Rad) / r) * (Math.pow(a, 2) / 2 + (5 + 3 * Math.pow(t, 2) + 10 * c - 4 * Math.pow(c, 2) - 9 * e1sq) * Math.pow(a, 4) / 24 + (61 + 90 * Math.pow(t, 2) + 298 * c + 45 * Math.pow(t, 4) - 252 * e1sq - 3 * Math.pow(c, 2)) * Math.pow(a, 6) / 720);
        double longRad = dlong / Math.cos(phi1Rad);
        double lat = latRad * 180 / 3.141592653589793;
        // Central meridian of a UTM zone is 6 * zone - 183 degrees, e.g. zone 33 gives 15; a zone
        // of zero or less falls back to 3. The offset is subtracted because a is taken as (500000
        // - easting), so points east of the meridian give a negative a and a larger longitude.
        double _long = ((zone > 0) ? 6 * zone - 183.0 : 3) - longRad * 180 / 3.141592653589793;
        if (hemisphere.equals("S")) {
            ll[0] = -lat;
        } else {
            ll[0] = lat;
        }
        ll[1] = _long;
		return ll;
    }
}
