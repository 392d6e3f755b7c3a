/*
 * Runs one of two deferred steps for a ShortcutAssignFragment, chosen by kind: 0 scrolls the
 * fragment's list to its shortcutIndex, and any other value pops the parent back stack.
 * ShortcutAssignFragment posts it on a main-thread Handler, with kind 0 from onResume and kind 1
 * after a click.
 */
package app.settings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;

public final class FragmentTask implements Runnable
{
	public final int kind;
	public final ShortcutAssignFragment fragment;
	
	public FragmentTask( ShortcutAssignFragment shortcutAssignFragment, int i)
	{
		kind = i;
		fragment = shortcutAssignFragment;
	}

	@Override
	public final void run()
	{
		switch ( kind )
		{
			case 0:

				ShortcutAssignFragment shortcutAssignFragment = fragment;

				// The fragment may be gone by the time this delayed task runs, so it checks the
				// activity first.
				if ( !GpsUtils.isActivityGone( shortcutAssignFragment.getActivity() ) )
				{
					RecyclerView recyclerView = shortcutAssignFragment.getListView();

					if ( recyclerView != null )
						recyclerView.smoothScrollToPosition(shortcutAssignFragment.shortcutIndex);
				}

				break;

			default:

				// The pop also needs isAdded, because getParentFragmentManager throws when the
				// fragment is not attached.
				Fragment shortcutAssignFragment1 = fragment;

				if ( !GpsUtils.isActivityGone( shortcutAssignFragment1.getActivity() ) && shortcutAssignFragment1.isAdded() )
					shortcutAssignFragment1.getParentFragmentManager().popBackStack();

				break;
		}
	}
}
