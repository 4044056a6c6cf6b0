/*
 * Drives the address screens under Robolectric against the seeded test server, with the seed
 * customer signed in. loaded waits for the list to fill. edit starts the editor as its own
 * activity from the recorded intent, then feeds the editor's result back to the list screen by
 * hand, as the system would. The tests cover choosing an address in select mode, adding, updating
 * and deleting, and refusing an incomplete form.
 */
package com.melsavan.mi.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.ShopTestBase;
import com.melsavan.mi.activity.AddressListActivity;
import com.melsavan.mi.activity.AddressUpdateActivity;
import com.melsavan.mi.mode.Address;
import com.melsavan.mi.utils.SPUtils;

/** The address list, select mode, add / update / delete. */
public class AddressTest extends ShopTestBase {

	@Before
	public void customer() {
		// JUnit runs the base class's @Before first, so the server is already back at its seed
		// data when the customer is stored.
		signIn();
	}

	private static ListView loaded(Activity a, int rows) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Polls because the rows arrive from a server reply. Waiting on the exact row count avoids
		// reading a list that is only partly filled.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
		// can be read before any layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens a row (add button if < 0) in the editor, saves the fields (deletes if none), returns the result. */
	private static void edit(AddressListActivity a, ListView list, int position, String... fields) {
		// A position below zero means the add button; clicking a row opens the same editor for
		// that row's address.
		if (position < 0) {
			a.findViewById(R.id.add_address_btn).performClick();
		} else {
			list.performItemClick(row(list, position), position, position);
		}
		// Robolectric only records the started intent, so the editor activity is built from it
		// here.
		Intent request = shadowOf(a).getNextStartedActivity();
		AddressUpdateActivity u = Robolectric.buildActivity(AddressUpdateActivity.class, request).setup().get();
		int[] ids = { R.id.address_name_et, R.id.address_phone_et, R.id.address_city_et,
				R.id.address_area_et, R.id.address_info_et, R.id.address_shop_et };
		// Passing no fields means delete. Otherwise the fields fill the editors in ids order, so a
		// single field changes only the name.
		if (fields.length == 0) {
			u.findViewById(R.id.address_delete_btn).performClick();
		} else {
			for (int i = 0; i < fields.length; i++) {
				((EditText) u.findViewById(ids[i])).setText(fields[i]);
			}
			u.findViewById(R.id.address_save_btn).performClick();
		}
		// Waits until the editor has finished, then passes its result code and intent to the list
		// screen as the system would.
		await(u::isFinishing);
		shadowOf(a).receiveResult(request, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
	}

	@Test
	public void listShowsServerAddressesAndSelectModeReturnsOne() {
		// fromPage "selected" opens the list in select mode, where a row click returns that
		// address instead of opening the editor.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressListActivity.class)
				.putExtra("fromPage", "selected");
		AddressListActivity a = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
		ListView list = loaded(a, 2);
		View second = row(list, 1);
		assertEquals("李女士", text(second, R.id.address_name));
		assertEquals("上海市徐汇区漕溪北路88号", text(second, R.id.address_info));

		list.performItemClick(second, 1, 1);
		assertTrue(a.isFinishing());
		// 272 is the result code the list returns when an address is chosen.
		assertEquals(272, shadowOf(a).getResultCode());
		assertEquals(2, ((Address) shadowOf(a).getResultIntent().getParcelableExtra("address")).id);
		// The choice is also stored as the Integer address_id, so it is read back with an Integer
		// default.
		assertEquals(2, SPUtils.get(a, "address_id", -1));

		// opened again: the chosen one is marked default; "edit" shows the edit marks
		AddressListActivity again = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
		list = loaded(again, 2);
		// Only the row matching the stored address_id shows the default mark.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.address_default).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.address_default).getVisibility());
		// Clicking the title bar's right text switches the rows to edit mode.
		again.findViewById(R.id.common_right_tv).performClick();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.address_edit).getVisibility());
	}

	@Test
	public void addUpdateAndDeleteChangeTheList() {
		AddressListActivity a = Robolectric.buildActivity(AddressListActivity.class).setup().get();
		ListView list = loaded(a, 2);

		// The new address takes id 3, after the two seeded ones. Its info line joins city, area
		// and street.
		edit(a, list, -1, "赵先生", "13600136000", "北京市", "朝阳区", "建国路1号", "朝阳酒铺");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("北京市朝阳区建国路1号", text(row(list, 2), R.id.address_info));
		assertEquals(3, ((Address) list.getAdapter().getItem(2)).id);

		edit(a, list, 0, "王老板");
		assertEquals("王老板", text(row(list, 0), R.id.address_name));
		// Checks the server's copy as well as the screen.
		assertEquals("王老板", server.state().addresses.get(0).userName);

		// With no fields, the third row, the address just added, is deleted on both the screen and
		// the server.
		edit(a, list, 2);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, server.state().addresses.size());
	}

	@Test
	public void anEmptyFieldIsRefused() {
		AddressUpdateActivity u = Robolectric.buildActivity(AddressUpdateActivity.class).setup().get();
		((EditText) u.findViewById(R.id.address_name_et)).setText("赵先生");
		// Only the name is filled, so saving stops at the phone field with a toast, and the editor
		// stays open.
		u.findViewById(R.id.address_save_btn).performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(u.isFinishing());
	}
}
