/*
 * Dialog that lists the given Befordring together with the records on its getDelRute() for which
 * erSammeStop returns true, and pre-ticks the ones that qualify. The driver can then toggle the
 * ticks before confirming. onCreate builds the list and the tick set, and it must run before
 * onCreateView, which attaches the adapter to the ListView. On confirm, each ticked row is sent
 * through FSDriver.sendBefordring with btfsAflaesningOK for a bstAf stop or btfsOpsamlingOK
 * otherwise, and then the main activity is asked to refresh. Unticking a bstOp row opens
 * CancelReasonDialog to ask for a reason.
 */
package app.driver.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.LinkedList;

import app.data.checkin.BefordringListAdapter;
import ssd.android.FSDriver;
import ssd.android.R;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.BeskedTilFS;

public final class BefordringListDialog extends DialogFragment {

	/**
	 * The rows currently ticked. The row click handler adds and removes entries, and the confirm
	 * handler sends every adapter row found in this list.
	 */
	public LinkedList<Befordring> selectedDeliveries;
	/**
	 * True only when the record from getOpsamling exists, has status bsBefordret, and carries
	 * btfsUkendt, btfsOpsamlingOK or btfsAflaesningOK. The given record itself must also still be
	 * btfsUkendt or already bsBefordret. A null getOpsamling gives false.
	 */
	public static boolean isPickupReady(Befordring delivery) {
		Befordring pickup = delivery.getOpsamling();
		
		return ( ( pickup != null && pickup.getBefordringsStatus() == BefordringsStatus.bsBefordret 
				&& ( pickup.getBeskedTilFS() == BeskedTilFS.btfsUkendt  
				|| pickup.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingOK
				|| pickup.getBeskedTilFS() == BeskedTilFS.btfsAflaesningOK) 
				&& ( delivery.getBeskedTilFS() == BeskedTilFS.btfsUkendt || delivery.getBefordringsStatus() == BefordringsStatus.bsBefordret) ) );
	}

	public ListView listView;
	public BefordringListAdapter adapter;
	/**
	 * The record the dialog was opened for. Its stop type picks the title, the pre-tick rule for
	 * every row and the status sent on confirm.
	 */
	public final Befordring delivery;



	public BefordringListDialog(final Befordring delivery) {
		super();
		this.delivery = delivery;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinkedList<Befordring> deliveries = new LinkedList<Befordring>();
		selectedDeliveries = new LinkedList<Befordring>();
		// The opened record is added first, whether or not it ends up ticked.
		deliveries.add(delivery);
		
		BefordringsStopType deliveryStopType = delivery.getStopType();	
		// Pre-tick rule: a bstAf record qualifies when isPickupReady holds, and a bstOp record
		// qualifies when its BeskedTilFS is btfsUkendt or btfsOpsamlingOK and its status is
		// bsBefordret. A record of any other stop type is not pre-ticked.
		if ((BefordringsStopType.bstAf.equals(deliveryStopType) && isPickupReady(delivery)) ||
			(BefordringsStopType.bstOp.equals(deliveryStopType) && 
				(delivery.getBeskedTilFS() == BeskedTilFS.btfsUkendt || delivery.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingOK)
				 && delivery.getBefordringsStatus() == BefordringsStatus.bsBefordret  )) {			
			selectedDeliveries.add(delivery);			
		}
		
		// Each record at the same stop joins the list whether or not it passes the pre-tick rule.
		for ( Befordring d : delivery.getDelRute().getBefordringer()) {
			if (delivery.erSammeStop(d)) {		
				// Because && binds tighter than ||, this reads as (bstAf and isPickupReady(d)) or
				// (bstOp and both status checks on d). The stop type tested is the opened
				// record's, not d's.
				if (BefordringsStopType.bstAf.equals(deliveryStopType) && isPickupReady(d) || 
						BefordringsStopType.bstOp.equals(deliveryStopType) && 
						(d.getBeskedTilFS() == BeskedTilFS.btfsUkendt || d.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingOK) && 
						d.getBefordringsStatus() == BefordringsStatus.bsBefordret) {
					selectedDeliveries.add(d);
				}
				deliveries.add(d);
			}
		}
		// getContext() is read here, so the adapter is built only once the fragment is attached.
		// onCreateView relies on this adapter being non-null.
		adapter = new BefordringListAdapter(this.getContext(), deliveries, selectedDeliveries);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.dialog_befordring_list, container);
		Dialog dialog = getDialog();

		if (dialog != null && dialog.getWindow() != null) {
			// requestFeature has to be called before the window's content is set, so the title bar
			// is removed here while the view is still being built.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		listView = layout.findViewById(R.id.befordring_list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
				Befordring delivery = adapter.getItem(position);
				if (delivery != null) {

					boolean rescheduled = false;
					// A tap toggles the row. A ticked row is removed and flagged as rescheduled,
					// and an unticked row is added to the tick set.
					if (selectedDeliveries.contains(delivery)) {//deselect
						selectedDeliveries.remove(delivery);
						rescheduled = true;
					}
					else { //select
						selectedDeliveries.add(delivery);
					}

					// invalidateViews redraws the visible rows so their tick icons follow the
					// changed set.
					listView.invalidateViews(); //update the listview
					
					/* ask the driver for cancellation reason if delivery is rescheduled */
					if (rescheduled && delivery.getStopType() == BefordringsStopType.bstOp) {
						// A reason is asked for only when a bstOp row is unticked. If
						// getParentFragmentManager or show throws IllegalStateException, it is
						// swallowed, and the untick stays in place without a reason.
						try {
							CancelReasonDialog cancelReasonDialog = new CancelReasonDialog(delivery, true);
							cancelReasonDialog.show(getParentFragmentManager(), "dialog");	
						} catch (IllegalStateException e) {
						}
					}
				}
			}
		});

		/* Handle Confirm button */
		layout.findViewById(R.id.befordring_list_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an attached activity nothing is sent, but the dialog still closes.
				if (getActivity() != null) {
					for (int i = 0; i< adapter.getCount(); i++) {
						Befordring delivery = adapter.getItem(i);
						if (delivery != null) {
							if (selectedDeliveries.contains(delivery)) {                                
								// The status sent depends on the opened record's stop type, not on
								// each row's own stop type.
								if (BefordringListDialog.this.delivery.getStopType() == BefordringsStopType.bstAf) {								
									((FSDriver) getActivity().getApplication()).sendBefordring(delivery, BeskedTilFS.btfsAflaesningOK);									
								} else {
									((FSDriver) getActivity().getApplication()).sendBefordring(delivery, BeskedTilFS.btfsOpsamlingOK);
								}
							}
						}
					}
					((FSDriver) getActivity().getApplication()).activity.requestRefresh();	
				}
				dismiss();
			}
		});

		/* Handle Cancel button */
		layout.findViewById(R.id.befordring_list_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		TextView addressTextView = layout.findViewById(R.id.befordring_list_address);
		TextView titleTextView = layout.findViewById(R.id.befordring_list_title);

		String addressString = delivery.getGade() + "  " + delivery.getHusnr() + ", " + delivery.getPostnr() + " " + delivery.getBynavn();
		// getDestination must be non-null here. A non-empty destination is shown on a second line
		// in parentheses.
		if (delivery.getDestination().length() > 0) {
			addressString += "\r\n(" + delivery.getDestination() + ")";
		}
		addressTextView.setText(addressString);
		titleTextView.setText((BefordringsStopType.bstAf.equals(delivery.getStopType())) ? R.string.befordring_list_titel_af : R.string.befordring_list_titel_op);

		// With setCancelable(false), back presses and outside taps no longer close the dialog, so
		// only Confirm or Cancel end it.
		setCancelable(false);
		return layout;
	}

}
