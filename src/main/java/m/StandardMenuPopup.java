/*
 * Shows a menu as a dropdown popup anchored to a view, for one showing only. show() records the
 * anchor, attaches layout and attach-state listeners, sizes the list to a cached content width,
 * and fills it from the adapter built over the menu. onDismiss, registered with the popup in
 * show(), marks the instance dismissed, detaches both listeners and forwards to the dismiss
 * callback. After that, show() throws. Selecting a submenu opens a new helper that receives the
 * presenter and takes over the dismiss callback.
 */
package m;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import I4.LayoutCallback;
import n.O0_2;
import n.x0_2;

public final class StandardMenuPopup extends u_2 implements PopupWindow.OnDismissListener, View.OnKeyListener {
    public final j_2 adapter;
    public final int defStyleAttr;
    /**
     * Set by onDismiss and never cleared here; once true, isShowing is false and show throws.
     */
    public boolean dismissed;
    public View anchor;
    public v_2 callback;
    public final Context context;
    public final boolean showAsOverflow;
    /**
     * Cached with measured: computed on the first show and reused until e() clears measured.
     */
    public int contentWidth;
    public int gravity;
    public final LayoutCallback globalLayoutListener;
    public boolean measured;
    public final m_2 menu;
    public final O0_2 popup;
    public final int popupMaxWidth;
    public x_2 presenter;
    /**
     * The anchor captured at show time; onDismiss and submenus use it, so setAnchorView after
     * showing does not affect them.
     */
    public View shownAnchor;
    public boolean showTitle;
    /**
     * Non-null while the global layout listener is registered; onDismiss removes the listener and
     * nulls this.
     */
    public ViewTreeObserver treeObserver;
    public final com.bumptech.glide.request.target.e attachListener;

    @Override
    public final void onCloseMenu(m_2 closedMenu, boolean closeAll) {
        // Only this popup's own menu closes it; closing any other menu is ignored.
        if (closedMenu == this.menu) {
            dismiss();
            x_2 presenterCallback = this.presenter;
            if (presenterCallback != null) {
                presenterCallback.a(closedMenu, closeAll);
            }
        }
    }

    @Override
    public final boolean isShowing() {
        // A dismissed instance reports not showing even if its inner popup still does.
        if (this.dismissed || !this.popup.C.isShowing()) {
            return false;
        }
        return true;
    }

    @Override
    public final void d(Parcelable parcelable) {
    }

    @Override
    public final Parcelable j() {
        return null;
    }

    @Override
    public final void l(x_2 presenterCallback) {
        this.presenter = presenterCallback;
    }

    @Override
    public final void n(m_2 addedMenu) {
    }

    public StandardMenuPopup(int defStyleAttr, Context context, View anchor, m_2 menu, boolean showAsOverflow) {
        this.globalLayoutListener = new LayoutCallback(this, 7);
        this.attachListener = new com.bumptech.glide.request.target.e(this, 3);
        this.gravity = 0;
        this.context = context;
        this.menu = menu;
        this.showAsOverflow = showAsOverflow;
        this.adapter = new j_2(menu, LayoutInflater.from(context), showAsOverflow, 2131623955);
        this.defStyleAttr = defStyleAttr;
        Resources resources = context.getResources();
        // Example: on a screen 1080 px wide, half is 540; with a dimension of 320 px the cap is
        // 540, and with 600 px it is 600.
        this.popupMaxWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(2131165211));
        this.anchor = anchor;
        this.popup = new O0_2(context, null, defStyleAttr);
        menu.b(this, context);
    }

    @Override
    public final void onDismiss() {
        this.dismissed = true;
        this.menu.c(true);
        ViewTreeObserver viewTreeObserver = this.treeObserver;
        if (viewTreeObserver != null) {
            // Calling methods on a dead ViewTreeObserver throws, so a fresh one is taken from the
            // shown anchor before the listener is removed.
            if (!viewTreeObserver.isAlive()) {
                this.treeObserver = this.shownAnchor.getViewTreeObserver();
            }
            this.treeObserver.removeGlobalOnLayoutListener(this.globalLayoutListener);
            this.treeObserver = null;
        }
        // shownAnchor is set only in show(), so this assumes show ran before the dismissal.
        this.shownAnchor.removeOnAttachStateChangeListener(this.attachListener);
        if (this.callback != null) {
            this.callback.onDismiss();
        }
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Consumes only the release (action 1) of key code 82, dismissing the popup; all other
        // keys pass through.
        if (keyEvent.getAction() != 1 || keyCode != 82) {
            return false;
        }
        dismiss();
        return true;
    }

    @Override
    public final void setAnchorView(View view) {
        this.anchor = view;
    }

    @Override
    public final void setForceShowIcon(boolean forceShow) {
        this.adapter.c = forceShow;
    }

    @Override
    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public final void setHorizontalOffset(int offset) {
        this.popup.i = offset;
    }

    @Override
    public final void t(PopupWindow.OnDismissListener onDismissListener) {
        // The listener must be a v_2; any other type fails this cast with ClassCastException.
        this.callback = (v_2) onDismissListener;
    }

    @Override
    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final void setVerticalOffset(int offset) {
        this.popup.j(offset);
    }

    @Override
    public final void show() {
        if (!isShowing()) {
            // A dismissed instance cannot be shown again, and a null anchor is rejected.
            if (this.dismissed || this.anchor == null) {
                throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
            }
            this.shownAnchor = this.anchor;
            this.popup.C.setOnDismissListener(this);
            O0_2 listPopup = this.popup;
            listPopup.s = this;
            listPopup.B = true;
            listPopup.C.setFocusable(true);
            View view = this.shownAnchor;
            int i = 1;
            // The layout listener is added only when no observer is held, so a repeated show does
            // not register it twice.
            if (this.treeObserver != null) {
                i = 0;
            }
            this.treeObserver = view.getViewTreeObserver();
            if (i != 0) {
                this.treeObserver.addOnGlobalLayoutListener(this.globalLayoutListener);
            }
            view.addOnAttachStateChangeListener(this.attachListener);
            listPopup.r = view;
            listPopup.o = this.gravity;
            if (!this.measured) {
                this.contentWidth = u_2.o(this.adapter, this.context, this.popupMaxWidth);
                this.measured = true;
            }
            listPopup.r(this.contentWidth);
            listPopup.C.setInputMethodMode(2);
            Rect rect = this.d;
            // The rect is copied, so later changes to d do not move the shown popup.
            listPopup.A = rect != null ? new Rect(rect) : null;
            listPopup.c();
            x0_2 listView = listPopup.f_3;
            listView.setOnKeyListener(this);
            // The title header is added only when showTitle is set and the menu's p is non-null.
            if (this.showTitle && this.menu.p != null) {
                View inflate = (FrameLayout) LayoutInflater.from(this.context).inflate(2131623954, listView, false);
                TextView textView = (TextView) inflate.findViewById(16908310);
                if (textView != null) {
                    textView.setText(this.menu.p);
                }
                inflate.setEnabled(false);
                listView.addHeaderView(inflate, null, false);
            }
            listPopup.p(this.adapter);
            listPopup.c();
        }
    }

    @Override
    public final void dismiss() {
        if (isShowing()) {
            this.popup.dismiss();
        }
    }

    @Override
    public final boolean onSubMenuSelected(E_2 subMenu) {
        if (!subMenu.hasVisibleItems()) {
            return false;
        }
        w_2 helper = new w_2(this.defStyleAttr, this.context, this.shownAnchor, subMenu, this.showAsOverflow);
        helper.h = this.presenter;
        y_2 helperPresenter = helper.i;
        if (helperPresenter != null) {
            helperPresenter.l(helper.h);
        }
        boolean showIcons = u_2.w(subMenu);
        helper.g = showIcons;
        u_2 helperPopup = helper.i;
        if (helperPopup != null) {
            helperPopup.q(showIcons);
        }
        // The dismiss callback moves to the helper and is cleared here, so this popup's onDismiss
        // no longer forwards to it.
        helper.j = this.callback;
        this.callback = null;
        this.menu.c(false);
        O0_2 listPopup = this.popup;
        int i = listPopup.i;
        int n = listPopup.n();
        // With right horizontal gravity (masked value 5), the anchor width is added to the x
        // offset; for example, offset 0 with a 200 px anchor gives 200.
        if ((Gravity.getAbsoluteGravity(this.gravity, this.anchor.getLayoutDirection()) & 7) == 5) {
            i += this.anchor.getWidth();
        }
        // When b() fails and the helper has no e, false is returned without notifying the
        // presenter, though the callback has already moved.
        if (!helper.b()) {
            if (helper.e != null) {
                helper.d(i, n, true, true);
            } else {
                return false;
            }
        }
        x_2 presenterCallback = this.presenter;
        if (presenterCallback != null) {
            presenterCallback.l(subMenu);
        }
        return true;
    }

    @Override
    public final void e() {
        // Clearing measured makes the next show remeasure the content width for the changed menu.
        this.measured = false;
        j_2 menuAdapter = this.adapter;
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final x0_2 getListView() {
        return this.popup.f_3;
    }

    @Override
    public final boolean flagActionItems() {
        return false;
    }
}
