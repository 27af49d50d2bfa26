package ssd.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import app.driver.ui.BackgroundLocationClickListener;
import app.driver.ui.BackgroundLocationRetryListener;
import app.driver.ui.BefordringListDialog;
import app.driver.ui.CancelReasonDialog;
import app.driver.ui.DateFormatUtils;
import app.driver.ui.DialogClickListener;
import app.driver.ui.DialogCloseListener;
import app.driver.ui.DialogDismissListener;
import app.driver.ui.FleetMessageSender;
import app.driver.ui.FleetSync;
import app.driver.ui.LocationPermissionClickListener;
import app.driver.ui.LoginKeyListener;
import app.driver.ui.MapCameraCallback;
import app.driver.ui.MapRefreshRunnable;
import app.driver.ui.ModeDismissListener;
import app.driver.ui.NotificationClickListener;
import app.driver.ui.PermissionHelper;
import app.driver.ui.ReceiveResult;
import app.driver.ui.ResultLogger;
import app.driver.ui.RouteItemClickListener;
import app.driver.ui.SnackbarAutoHideTimer;
import app.driver.ui.SnackbarDismissTimer;
import app.driver.ui.TimerFunction;
import app.driver.ui.UpdateDialogFragment;

import app.delivery.ui.ActionClickListener;
import app.delivery.ui.FlushTask;
import app.delivery.ui.ListSelection;
import app.delivery.ui.ObservableList;
import app.delivery.ui.SelectableRouteAdapter;
import app.delivery.ui.RouteList;
import app.delivery.ui.StopListAdapter;

import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.delrute.DelRute;
import ssd.android.historik.HistorikActivity;
import ssd.android.historik.HistorikOrderComparator;
import ssd.android.preferences.HistoryFileStore;
import ssd.android.preferences.HistoryPrefsStore;
import ssd.android.preferences.Setting;
import ssd.android.preview.PreviewActivity;

import app.data.checkin.BefordringList;
import app.data.checkin.MessageToFs;
import app.data.checkin.MessageToFsDao;

import app.data.payload.GpsReading;
import app.data.payload.GpsReadingDao;
import app.data.payload.LocationUpdater;

import ssd.android.delrute.CheckInRecord;
import app.dynamite.compat.DynamiteSupport;
import app.fleet.SoapClient;
import app.ui.routedialog.BaseStatusPanel;
import app.ui.routedialog.CancelClickListener;
import app.ui.routedialog.HistoryPanel;
import app.ui.routedialog.StatusPanel;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

//----------------------------------------------------------------------------------------

@SuppressWarnings({"PMD.TooManyMethods", "PMD.ExcessivePublicCount", "checkstyle:MissingJavadocMethod"})
public class FSDriverActivity extends AppCompatActivity
  implements LocationListener {

  // The route adapter and every stop adapter built in initAdapter receive this same instance.
  // onResume writes the route and stop ids from a notification intent into it, with -1 meaning
  // none.
  public final ListSelection notificationTarget = new ListSelection();
  public final Handler mHandler = new Handler(Looper.getMainLooper());
  // pollHandler runs the NotificationPoller loop; mapHandler runs the map refresh.
  public final Handler pollHandler = new Handler(Looper.getMainLooper());
  // There is a single poller instance, so removeCallbacks(poller) in onDestroy cancels whichever
  // run is pending.
  public final NotificationPoller poller = new NotificationPoller();
  // onCreate sets this to the opposite of DateFormatUtils.isLargeScreen. When it is true the map
  // panel is never shown, and updateTitle uses the short title outside landscape.
  public boolean smallScreen = false;
  // This starts at 0, which equals Configuration.ORIENTATION_UNDEFINED, so the first check in
  // onCreate updates the title for any defined orientation.
  public int orientation = 0;
  // This is incremented before each notification and used as the notification id and in the intent
  // action and identifier, so later notifications do not replace earlier ones.
  public int counter = 0;
  // btnToggleGPSLock flips this together with the button's icon.
  public boolean gpsLocked = true;
  public TextView phoneText;
  public TextView clientText;
  public TextView accountText;
  public WebView mapWebView;
  public SupportMapFragment mapFragment;
  public WebView webView;
  public LinearLayout hent;
  public LinearLayout slip;
  public LinearLayout mapPanel;
  public TextView txtHeader;
  public TextView txtStatus;
  public LinearLayout sldGrup;
  public LinearLayout listGrup;
  public ImageButton zoomInButton;
  public ImageButton zoomOutButton;
  public View mapOverlay;
  public Button gpsTogButton;
  // setMapVisibility reads this value: 0 shows only the map fragment, 2 shows both views, and any
  // other value shows only the web view. btnToggleMap cycles it, and refreshView resets it to 0
  // without changing visibility.
  public int mapMode = 0;
  // latitude and longitude hold the last fix from onLocationChanged and stay 0 until one arrives.
  public double latitude = 0D;
  public double longitude = 0D;
  public ImageView statusImg;
  // The poller shows the red status icon only for FatalFejl and the green one for every other
  // value.
  public ReceiveResult messageState = ReceiveResult.IngenBeskedModtaget;
  public TextView noteTxt;
  public ListView rutelister;
  public ListView beskedliste;
  // This handler is created only when the map is enabled, either at login or when settings turn
  // the map on. onDestroy clears its callbacks only if it is not null.
  public Handler mapHandler = null;
  // restartIdleTimer creates this timer; onResume and onUserInteraction restart it, and onPause
  // cancels it after login.
  public CountDownTimer idleTimer;
  // This is set around the poller's redraw block and cleared after it; all of that runs on the
  // main thread.
  public boolean busy = false;
  public int notificationDelRuteId = -1;
  public int notificationBefordringsId = -1;
  public StopListAdapter stopAdapter;
  public SelectableRouteAdapter routeAdapter;
  public FSDriver mDriver; //FSDriver
  public final PermissionHelper permissionHelper = new PermissionHelper();
  // refreshView chooses a HistoryPanel or a StatusPanel for this field, or sets it to null when
  // check-in is disabled. A null value hides the refresh menu item and makes selecting that item
  // do nothing.
  public BaseStatusPanel statusPanel = null;
  public static int initFlag;
  // This is the id of the high-importance channel built in getNotificationChannel;
  // showNotification uses it for important messages while the activity is not resumed.
  public static final String ALARM_CHANNEL_ID = "fsdriver_alarm";
  // This is the id of the default-importance channel. The same literal is passed to
  // NotificationCompat before Android O, where channel ids have no effect.
  public static final String DEFAULT_CHANNEL_ID = "fsdriver_default";
  public int shownRouteIndex = -1;
  public int shownStopIndex = -1;

  //------------------------------------------------------------------------------------------

  public FSDriverActivity() {}

  //------------------------------------------------------------------------------------------

  public final void requestRefresh() {
    // This only sets a flag, and the poller redraws on its next run, so several requests between
    // two runs produce a single refresh.
    poller.refreshRequested = true;
  }

  //------------------------------------------------------------------------------------------

  public final void showRoute(DelRute delRute) {
    // The header is filled from the route. initAdapter then replaces the stop adapter with one for
    // this route's stops, which drops any previous stop selection.
    txtHeader.setText(delRute.getListHeader(getApplicationContext()));
    txtStatus.setText(delRute.getListHeaderStatus());
    txtHeader.setSelected(true);
    initAdapter(delRute.getBefordringer());
  }

  //------------------------------------------------------------------------------------------

  @SuppressWarnings({"PMD.CognitiveComplexity", "PMD.NPathComplexity", "PMD.CyclomaticComplexity"})
  public void OnLoginClick(View v) {
    // Before login the fields are validated. The phone text must start with +45 and be 11
    // characters long after trimming (e.g. "+4512345678" is 3 + 8 = 11), and the account and
    // client key must not be blank.
    if (!mDriver.tracking) {
      boolean telOK = phoneText.getText().toString().startsWith("+45");
      if (phoneText.getText().toString().trim().length() != 11) {
        telOK = false;
      }
      if (accountText.getText().toString().trim().isEmpty()) {
        telOK = false;
      }
      if (clientText.getText().toString().trim().isEmpty()) {
        telOK = false;
      }
      // The toast appears only for a real click; onStart calls this method with v set to null, so
      // a failed automatic login returns silently and leaves the login form on screen.
      if (!telOK && v != null) {
        Toast.makeText(this, R.string.err_TelNo, Toast.LENGTH_SHORT).show();
      }
      if (!telOK) {
        return;
      }
    }

    // Skjul keyboardet
    View focusedView = getCurrentFocus();
    // The keyboard is hidden using the window token of whichever view has focus; with no focused
    // view there is nothing to hide.
    if (focusedView != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
      }
    }

    // The entered values are written into the preference store, from which onCreate and onResume
    // later refill the login fields and the phone number in the title.
    if (!mDriver.tracking) {
      // Set Save Data.
      mDriver.preferences.store.gsmNumber.setValue(phoneText.getText().toString());
      mDriver.preferences.store.accountName.setValue(accountText.getText().toString());
      mDriver.preferences.store.password.setValue(clientText.getText().toString());
    }

    if (!mDriver.tracking) {

      // This replaces the login layout with the main one. Every view field below has to be looked
      // up again because it belongs to the new layout.
      setContentView(R.layout.activity_fsdriver);
      mapPanel = findViewById(R.id.mapPanel);
      txtHeader = findViewById(R.id.txtRouteHeader);
      txtStatus = findViewById(R.id.txtRouteStatus);
      sldGrup = findViewById(R.id.sldGrup);
      listGrup = findViewById(R.id.listGrup);

      statusImg = findViewById(R.id.imageView);
      // The title is rebuilt only if the orientation changed since onCreate.
      int newOrientation = getResources().getConfiguration().orientation;
      if (orientation != newOrientation) {
        updateTitle(newOrientation);
      }
      orientation = newOrientation;
      // showMap looks up the map fragment in the new layout, so it must run after setContentView.
      // refreshView shows or hides mapPanel using the same condition.
      if (!smallScreen && mDriver.preferences.store.useGoogleMap.value) {
        showMap();
      }

      webView = findViewById(R.id.webView);
      mapOverlay = findViewById(R.id.viewOverlay);
      zoomInButton = findViewById(R.id.zoomInButton);
      zoomOutButton = findViewById(R.id.zoomOutButton);
      gpsTogButton = findViewById(R.id.gpsTogBtn);
      hent = findViewById(R.id.hentButtons);
      slip = findViewById(R.id.slipButtons);
      rutelister = findViewById(R.id.rutelisteTabel);
      beskedliste = findViewById(R.id.beskedListeTabel);
      noteTxt = findViewById(R.id.txtNote);

      // An empty stop list gives the stop adapter something to bind until a route is picked.
      initAdapter(new BefordringList());
      // The route list and its adapter point at each other, and no route starts selected, so
      // refreshView shows the route list first.
      ObservableList routeSource = mDriver.ruteList;
      routeAdapter =
        new SelectableRouteAdapter(this, routeSource, notificationTarget);
      routeAdapter.selectedIndex = -1;
      routeAdapter.selectedRoute = null;
      routeSource.adapter = routeAdapter;
      rutelister.setAdapter(routeAdapter);

      // Tapping a route goes through RouteItemClickListener, and the route list uses the overview
      // font size.
      rutelister.setOnItemClickListener(new RouteItemClickListener(this));
      routeAdapter.textSize = mDriver.preferences.store.overviewTextSize.value;

      // This sets view visibility for the no-route state and requests the first poller refresh.
      refreshView();

      // An existing sender is reused; it is null only on the first login or after shutdown() has
      // cleared it.
      if (mDriver.sender == null) {
        mDriver.sender = new FleetSync(mDriver);
      }

      // The poller's first run is 50 ms from now, and after that it re-posts itself.
      pollHandler.postDelayed(poller, 50L);

      // The map refresh starts one second later, on its own handler so onDestroy can clear it
      // separately.
      if (mDriver.preferences.store.useGoogleMap.value) {
        mapHandler = new Handler(Looper.getMainLooper());
        mapHandler.postDelayed(new MapRefreshRunnable(this), 1000L);
      }

      rutelister.requestFocus();
      // tracking is set only after setup. updateTitle reads it to add the phone number, and
      // onStart, onResume, onPause and onBackPressed branch on it.
      mDriver.tracking = true;
      updateTitle(orientation);
    }
  }

  //------------------------------------------------------------------------------------------

  public void btnCommandClick(View button) {
    // The action buttons are visible only in the stop details, where a stop is selected. The
    // action comes from the clicked button's tag string.
    Befordring selectedStop = stopAdapter.selectedStop;

    // A stop or route that was deleted after it was opened cannot be reported, so the selection is
    // dropped and Back leaves the details.
    if (selectedStop.isDeleted() || selectedStop.getDelRute().isDeleted()) {
      stopAdapter.clearSelection();
      onBackPressed();
      return;
    }

    BeskedTilFS beskedType = BeskedTilFS.fromString((String) button.getTag());
    // For the two OK actions a stop that moreThanOne() reports gets a dialog to choose which
    // entries to report; a single stop is sent straight away.
    if ((beskedType == BeskedTilFS.btfsAflaesningOK) ||
      (beskedType == BeskedTilFS.btfsOpsamlingOK)) {
      // ved Hent OK og Slip OK Vises en liste med hvilke stops(befordringer) der skal meldes Ok til.
      if (selectedStop.moreThanOne()) {
        FragmentManager fm = getSupportFragmentManager();
        BefordringListDialog stopsDialog = new BefordringListDialog(selectedStop);
        stopsDialog.show(fm, "dialog");
      } else {
        // Der er kun et slip og mrktes som OK
        mDriver.sendBefordring(selectedStop, beskedType);
      }
    } else if (beskedType == BeskedTilFS.btfsOpsamlingForgaeves) {
      // ved Hent forgves vises en liste med kommentarer til manden
      FragmentManager fm = getSupportFragmentManager();
      // This returns early, so the stop details stay under the reason dialog instead of stepping
      // back.
      CancelReasonDialog reasonDialog = new CancelReasonDialog(selectedStop, false);
      reasonDialog.show(fm, "dialog");
      return;
    } else {
      // Alle andre handlinger
      mDriver.sendBefordring(selectedStop, beskedType);
    }

    // Every branch that does not return steps back from the details to the stop list.
    onBackPressed();
  }

  //------------------------------------------------------------------------------------------

  public void btnLogudOnClick(View v) {
    // Logout asks for confirmation first. Only the positive button has a listener, which receives
    // this activity; the negative button just closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("FS Driver");    // Title
    builder.setMessage(R.string.msgLogudQuestion); // Message
    builder.setPositiveButton(R.string.click_Logud, new DialogClickListener(this));
    builder.setNegativeButton(R.string.click_Cancel, null);


    builder.show();
  }

  //------------------------------------------------------------------------------------------

  public void btnMinusOnClick(View v) {
    // The buttons act on whatever is shown: stop details change their size, the stop list and the
    // route list each change their own font size.
    if (stopAdapter.hasSelectedStop()) {
      // The details size stays within -5..10 in steps of 1.
      if (mDriver.preferences.store.detailsTextSizeRelative.value > -5) {
        mDriver.preferences.store.detailsTextSizeRelative
          .setValue(mDriver.preferences.store.detailsTextSizeRelative.value - 1);

        stopAdapter.loadStopDetails(webView);
      }
    } else if (routeAdapter.hasSelectedRoute()) {
      // The stop-list font size drops by 2 down to a floor of 10 (e.g. 12 becomes 10, and 10 stays
      // 10), and the route is then redrawn with the new size.
      if (mDriver.preferences.store.orderTextSize.value > 10) {
        mDriver.preferences.store.orderTextSize
          .setValue(mDriver.preferences.store.orderTextSize.value - 2);

        stopAdapter.textSize = mDriver.preferences.store.orderTextSize.value;

        showRoute(routeAdapter.selectedRoute);
        requestRefresh();
      }
    } else {
      // With nothing selected, the route-list font size drops by 2 with the same floor of 10.
      if (mDriver.preferences.store.overviewTextSize.value > 10) {
        mDriver.preferences.store.overviewTextSize.setValue(mDriver.preferences.store.overviewTextSize.value - 2);
        routeAdapter.textSize = mDriver.preferences.store.overviewTextSize.value;
        requestRefresh();
      }
    }
    // The note text follows the stop-list size in every branch, including when no size changed.
    noteTxt.setTextSize(mDriver.preferences.store.orderTextSize.value);
  }

  //------------------------------------------------------------------------------------------

  public void btnPlusOnClick(View v) {
    // This mirrors btnMinusOnClick. The details size rises by 1 up to 10, and the list sizes rise
    // by 2 up to 40 (e.g. 38 becomes 40, and 40 stays 40).
    if (stopAdapter.hasSelectedStop()) {
      if (mDriver.preferences.store.detailsTextSizeRelative.value < 10) {
        mDriver.preferences.store.detailsTextSizeRelative
          .setValue(mDriver.preferences.store.detailsTextSizeRelative.value + 1);

        stopAdapter.loadStopDetails(webView);
      }
    } else if (routeAdapter.hasSelectedRoute()) {
      if (mDriver.preferences.store.orderTextSize.value < 40) {
        mDriver.preferences.store.orderTextSize
          .setValue(mDriver.preferences.store.orderTextSize.value + 2);

        stopAdapter.textSize = mDriver.preferences.store.orderTextSize.value;

        showRoute(routeAdapter.selectedRoute);
        requestRefresh();
      }
    } else {
      if (mDriver.preferences.store.overviewTextSize.value < 40) {
        mDriver.preferences.store.overviewTextSize.setValue(mDriver.preferences.store.overviewTextSize.value + 2);
        routeAdapter.textSize = mDriver.preferences.store.overviewTextSize.value;
        requestRefresh();
      }
    }
    // As in btnMinusOnClick, the note text always takes the stop-list size.
    noteTxt.setTextSize(mDriver.preferences.store.orderTextSize.value);
  }

  //------------------------------------------------------------------------------------------
  @SuppressWarnings({"UnnecessaryLocalVariable"})
  @SuppressLint("MissingPermission")
  public void btnRingOpOnClick(View v) {
    FSDriver app = mDriver;

    BeskedTilFS beskedType = BeskedTilFS.btfsRingTilChauffoer;

    // The last known location is looked up through the application. Without one, the message is
    // queued with a null reading.
    Location location = app.findLastLocation(app.currentActivity);

    GpsReading reading = location != null ? new GpsReading(location) : null;
    MessageToFs msg = new MessageToFs(reading, beskedType);

    // The message goes to the FleetSync sender created at login.
    app.sender.sendUpdate(msg);
    final View ringBtn = findViewById(R.id.btnRingOp);
    // The button is disabled and drawn at half opacity until the delayed task runs.
    ringBtn.setEnabled(false);
    ringBtn.setAlpha(0.5F);
    // FlushTask is given code 8 and the button, and it runs 20000 ms later on this thread's
    // looper.
    FlushTask runnable = new FlushTask(8, ringBtn);
    new Handler().postDelayed(runnable, 20000L);
  }

  //------------------------------------------------------------------------------------------

  public final void showNotification(AendringsBesked besked) {
    this.counter = this.counter + 1;
    // Tapping the notification opens this activity with the route and stop ids as extras.
    // onNewIntent stores the intent with setIntent, so onResume reads these extras.
    Intent intent = new Intent(getApplicationContext(), FSDriverActivity.class);
    intent.putExtra("ssd.android.FSDriver.NOTIFICATION_DELRUTEID", besked.getDelRuteId());
    intent.putExtra("ssd.android.FSDriver.NOTIFICATION_BEFORDRINGSID", besked.getBefordringsId());
    intent.setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // A different action for each counter value makes each intent unequal under
    // Intent.filterEquals. Without it, getActivity with the same request code 1 and
    // FLAG_UPDATE_CURRENT would return one shared PendingIntent, overwriting the extras of earlier
    // notifications.
    intent.setAction("FSNotification" + counter);

    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Q on, the identifier also takes part in intent equality.
      intent.setIdentifier("FSNotification" + counter);
    }

    // FLAG_IMMUTABLE exists only from M on. Android 12 and later refuse a PendingIntent that
    // declares neither mutable nor immutable.
    int immutableFlag = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      immutableFlag = PendingIntent.FLAG_IMMUTABLE;
    }
    PendingIntent pendingIntent =
      PendingIntent.getActivity(
        getApplicationContext(),
        1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

    // An important message takes the alarm channel, or high priority before O, only while this
    // activity is not resumed. In the foreground it is posted like any other message.
    boolean alarm = false;
    if (besked.isVigtig()) {
      if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
        alarm = true;
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        // With reset set to false the existing channel is returned; onCreate has already
        // registered both channels.
        NotificationChannel channel = getNotificationChannel(alarm, false, notificationManager);

        Notification notification = new Notification.Builder(getApplicationContext(), channel.getId())
          .setSmallIcon(R.drawable.fsdriver_logo_notify)
          .setContentTitle(besked.getTitel())
          .setContentText(besked.getBesked())
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent)
          .setTicker(besked.getTitel())
          .build();

        // The counter serves as the id, so each message keeps its own entry in the shade.
        notificationManager.notify(this.counter, notification);
      }
    } else {
      // Before O there are no channels, so priority and sound are set on the notification itself.
      NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "fsdriver_default")
        .setSmallIcon(R.drawable.fsdriver_logo_notify)
        .setContentTitle(besked.getTitel())
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentText(besked.getBesked())
        .setPriority(alarm ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true);
      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      // setSound uses Notification.STREAM_DEFAULT with sonification/notification audio attributes.
      notification.setSound(alarmSound);

      // Send notifikationen
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
      // On this path the notification is posted only when the permission check reports it granted.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      notificationManagerCompat.notify(this.counter, notification.build());
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // Group dividers are enabled through the appcompat MenuBuilder when the menu is one, otherwise
    // through the platform Menu method, which exists from P.
    getMenuInflater().inflate(R.menu.menu_fsdriver, menu);

    // Enable divider feature in options menus
    if (menu instanceof MenuBuilder) {
      MenuBuilder menuBuilder = (MenuBuilder) menu;
      menuBuilder.setGroupDividerEnabled(true);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      menu.setGroupDividerEnabled(true);
    }

    return true;
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The title depends on orientation only for small screens, but it is rebuilt on any change of
    // orientation.
    int newOrientation = newConfig.orientation;
    if (orientation != newOrientation) {
      updateTitle(newOrientation);
    }
    orientation = newOrientation;
  }

  //------------------------------------------------------------------------------------------

  @Override
  @SuppressWarnings({"CheckResult", "MagicNumber", "PMD"})
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The application context is the FSDriver object shared by all activities, and it keeps login
    // state, lists and services across activity instances.
    mDriver = (FSDriver) getApplicationContext(); //Get Application

    // smallScreen must be set before the first updateTitle call below, because the title format
    // depends on it.
    this.smallScreen = !DateFormatUtils.isLargeScreen(this);

    // With reset set to true both channels are always built and registered, skipping the lookup.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      getNotificationChannel(true, true, null);
      getNotificationChannel(false, true, null);
    }

    int newOrientation = getResources().getConfiguration().orientation;
    if (orientation != newOrientation) {
      updateTitle(newOrientation);
    }
    orientation = newOrientation;

    // When already logged in, this returns before the login layout, shared objects and send
    // pipelines are set up again.
    if (mDriver.tracking) {
      return;
    }

    setContentView(R.layout.activity_fslogin);

    // mDriver.activity keeps this instance; onResume passes it when it restarts location updates.
    mDriver.activity = this;

    // Each shared object is created only if the application does not hold one yet, so a new
    // activity instance reuses existing state.
    if (mDriver.ruteList == null) {
      mDriver.ruteList = new RouteList();
    }

    if (mDriver.checkInRecord == null) {
      mDriver.checkInRecord = new CheckInRecord();
    }

    if (mDriver.preferences == null) {
      mDriver.preferences = DynamiteSupport.loadFsDriverPreferences(mDriver);
    }

    // If the old history file exists, its entries are copied into the preferences-backed store
    // before that store is opened, and any failure is ignored. The file is deleted once copied, so
    // the copy runs only once.
    if (mDriver.changeHistory == null) {
      try {
        // The old history file sits in the app's private files directory.
        boolean useFile =
          (new File(mDriver.getFilesDir().getPath() + "/fsdriver_historik.properties")).exists();
        if (useFile) {
          HistoryFileStore fileStorage = new HistoryFileStore(mDriver);
          fileStorage.loadHistory();
          // The entries are saved into the preference store before the file is deleted, so a save
          // that throws leaves the file in place for the next start.
          new HistoryPrefsStore(
            mDriver, fileStorage.history).saveHistory();
          new File(fileStorage.path).delete();
        }
      } catch (Exception e) {
        // The old history file is optional
      }

      mDriver.changeHistory = new HistoryPrefsStore(mDriver);
    }

    // Preferences load before the history does; onResume repeats both loads after login.
    mDriver.preferences.loadAll();
    mDriver.changeHistory.loadFromPrefs();

    if (mDriver.locationUpdater == null) {
      mDriver.locationUpdater = new LocationUpdater();
    }

    //Opret SoapClient her

    final SoapClient soapClient =
      new SoapClient(
        mDriver.versionInfo.versionName,
        mDriver.getResources().getString(R.string.txt_FS_Driver_App_SKU));

    // Two parallel pipelines follow, one over queued MessageToFs rows and one over GPS readings.
    // Each is observed from its DAO, passed to a FleetMessageSender (last argument 0 for messages,
    // 1 for GPS), logged under tag 1 or 2, and run on the IO scheduler. Their
    // subscribers go into mDriver.subscriptions so shutdown() can dispose them.
    final MessageToFsDao messageQueue = mDriver.database.messageToFsDao();
    LinkedList subscriptions = mDriver.subscriptions;
    FleetMessageSender messageHandler = new FleetMessageSender(mDriver, soapClient, messageQueue, 0);
    ResultLogger messageLogger = new ResultLogger(1);
    // Both pipelines subscribe on the IO scheduler, so subscribing to the DAO streams does not
    // happen on the main thread.
    Scheduler ioScheduler = Schedulers.io();
    Objects.requireNonNull(ioScheduler, "scheduler is null");
    // After a failed send the pipeline subscribes again 5 s later (TimerFunction), so the queued
    // rows are sent once the service answers.
    Disposable messageSubscriber = messageQueue.observeAll()
      .doOnEach(messageHandler)
      .doOnError(messageLogger)
      .retryWhen(errors -> errors.flatMap(new TimerFunction(0)))
      .subscribeOn(ioScheduler)
      .subscribe();
    subscriptions.add(messageSubscriber);

    //---
    final GpsReadingDao gpsReadings = mDriver.database.gpsReadingDao();
    // This pipeline has the same shape as the message pipeline, over GPS readings, with 1 in place
    // of 0 for the sender and the retry timer.
    FleetMessageSender gpsHandler = new FleetMessageSender(mDriver, soapClient, gpsReadings, 1);
    ResultLogger gpsLogger = new ResultLogger(2);
    Disposable gpsSubscriber = gpsReadings.observeAll()
      .doOnEach(gpsHandler)
      .doOnError(gpsLogger)
      .retryWhen(errors -> errors.flatMap(new TimerFunction(1)))
      .subscribeOn(ioScheduler)
      .subscribe();
    subscriptions.add(gpsSubscriber);

    // Mark the application as being ready.

    mDriver.currentActivity = mDriver.activity;
    // ready lets the poller run and stops onResume from restarting services; shutdown() clears it
    // again.
    mDriver.ready = true;

    // The login fields are refilled from the stored preferences, and focus starts on the account
    // field.
    this.mapMode = 0;
    this.phoneText = findViewById(R.id.txtPhoneNumber);
    this.accountText = findViewById(R.id.txtUserAccount);
    this.clientText = findViewById(R.id.txtClientKey);

    phoneText.setText(mDriver.preferences.store.gsmNumber.value);
    accountText.setText(mDriver.preferences.store.accountName.value);
    clientText.setText(mDriver.preferences.store.password.value);

    accountText.requestFocus();
    // Keys typed in the client key field go to LoginKeyListener with this activity.
    clientText.setOnKeyListener(new LoginKeyListener(this));
    // The idle timer is only created here; it first runs when onResume or a user interaction
    // starts it.
    restartIdleTimer();
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onDestroy() {
    // Errors here are ignored so that super.onDestroy() still runs.
    try {
      // With tracking cleared, a new activity instance goes through onCreate's login setup.
      // onStart then logs in again automatically when the stored values pass the checks.
      mDriver.tracking = false;
      // The poller and the map refresh stop with this activity.
      pollHandler.removeCallbacks(poller);
      if (mapHandler != null) {
        // A null token removes every callback and message posted to the map handler.
        mapHandler.removeCallbacksAndMessages(null);
      }
    } catch (Exception e) {
      // Ignore
    }

    super.onDestroy();
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onNewIntent(Intent intent) {
    // Package installer results arrive with this action. Any other intent replaces getIntent(),
    // because otherwise getIntent() keeps returning the intent that created the activity, and
    // onResume reads notification extras from it.
    if ("ssd.android.FSDriver.UPDATE_INSTALLED".equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
      String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
      switch (status) {
        // The installer needs the user to confirm, so the confirmation intent it supplied is
        // started with flags that clear the existing task.
        case PackageInstaller.STATUS_PENDING_USER_ACTION:
          Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
          confirmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TASK);

          startActivity(confirmIntent);
          break;
        // Every failure status shows the installer's message in an indefinite snackbar that can be
        // closed by its action or swiped away.
        case PackageInstaller.STATUS_FAILURE:
        case PackageInstaller.STATUS_FAILURE_BLOCKED:
        case PackageInstaller.STATUS_FAILURE_ABORTED:
        case PackageInstaller.STATUS_FAILURE_INVALID:
        case PackageInstaller.STATUS_FAILURE_CONFLICT:
        case PackageInstaller.STATUS_FAILURE_STORAGE:
        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
          Snackbar mySnackbar =
            Snackbar.make(findViewById(R.id.frameLayout), message, Snackbar.LENGTH_INDEFINITE);
          mySnackbar.setAction(R.string.snackbar_luk, new CancelClickListener(5, mySnackbar));
          BaseTransientBottomBar.Behavior behavior = new BaseTransientBottomBar.Behavior();
          behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);

          mySnackbar.setBehavior(behavior);
          // Visible time is derived from toastSeconds, e.g. 3 gives 2000 ms; a value of 1 or less
          // gives 0.
          int visibleMillis = 0;
          if (mDriver.preferences.store.toastSeconds.value > 1) {
            visibleMillis = (mDriver.preferences.store.toastSeconds.value - 1) * 1000;
          }
          CountDownTimer dismissTimer =
            new SnackbarDismissTimer(visibleMillis, mySnackbar);
          // The timer is started after show() and is given the snackbar to act on.
          mySnackbar.show();
          dismissTimer.start();

          break;
        default:
          break;
      }
    } else {
      super.onNewIntent(intent);
      setIntent(intent);
    }
  }

  //------------------------------------------------------------------------------------------

  @SuppressWarnings("MagicNumber")
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      // Current values are saved first, so the settings screen starts from them.
      mDriver.preferences.saveAll();
      Intent settingsIntent = new Intent(this, IndstillingerActivity.class);

      // Request code 100 is handled in onActivityResult, which reloads preferences and reads
      // resultCode as bit flags.
      startActivityForResult(settingsIntent, 100); //Till at starte IndstillingerActivity
      return true;
    }

    if (id == R.id.action_History) {
      Intent historyIntent = new Intent(this, HistorikActivity.class);
      // The history screen gets the change entries as a parcelable list; its request code 200
      // needs no handling on return.
      historyIntent.putParcelableArrayListExtra("HISTORIK", mDriver.changeHistory.entries);

      startActivityForResult(historyIntent, 200);

      return true;
    }

    if (id == R.id.action_Preview) {
      Intent previewIntent = new Intent(this, PreviewActivity.class);

      startActivityForResult(previewIntent, 300);

      return true;
    }

    if (id == R.id.action_Update) {
      try {
        // getServiceUrl throws for a malformed URL. In that case the error is only logged and no
        // dialog opens.
        new UpdateDialogFragment(mDriver.versionInfo.versionName, getServiceUrl())
          .show(getSupportFragmentManager(), "update");
      } catch (MalformedURLException e) {
        Log.e("FSDriver", e.getMessage(), e);
      }

      return true;
    }

    if (id == R.id.action_refresh) {
      // onPrepareOptionsMenu shows this item only when a panel exists; the null check still covers
      // a panel cleared since the menu was built.
      BaseStatusPanel panel = this.statusPanel;
      if (panel != null) {
        item.getActionView();
        panel.showDialog();
      }

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  //------------------------------------------------------------------------------------------

  @Override
  @SuppressWarnings("CheckResult")
  public final void onPause() {
    super.onPause();
    // currentActivity is cleared only if it still points here, so an activity that has already
    // resumed keeps its entry.
    if (mDriver.currentActivity == this) {
      mDriver.currentActivity = null;
    }
    // Settings are saved and the idle timer stopped only after login; onResume starts the timer
    // again.
    if (mDriver.tracking) {
      mDriver.preferences.saveAll();
      if (idleTimer != null) {
        idleTimer.cancel();
      }
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem statusItem = menu.findItem(R.id.action_refresh);
    // The title and condensed title both follow useMultipleCheckInOut.
    statusItem.setTitle(
      mDriver.preferences.store.useMultipleCheckInOut.value ? R.string.mnuStartFullView :
        R.string.mnuStartMiniView);
    statusItem.setTitleCondensed(
      getString(
        mDriver.preferences.store.useMultipleCheckInOut.value ? R.string.mnuStartFullViewCondensed :
          R.string.mnuStartMiniViewCondensed));
    // The item is visible only when there is a status panel, check-in is enabled, and the check-in
    // record has both route data and a route date.
    statusItem.setVisible(
      this.statusPanel != null &&
        mDriver.preferences.store.useCheckInOut.value &&
        mDriver.checkInRecord.getRouteData() != null &&
        mDriver.checkInRecord.getRouteDate() != null);

    return super.onPrepareOptionsMenu(menu);
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onRequestPermissionsResult(
    int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // See if we were granted rights (if we asked)
    FSDriver app = this.mDriver;
    PermissionHelper gpsHelper = permissionHelper;

    // Each result is handled by permission name. The branches that open a dialog first check
    // gpsHelper.dialog, so at most one rationale dialog is open at a time.
    for (int index = 0; index < permissions.length; index++) {
      String nextPermission = permissions[index];
      androidx.appcompat.app.AlertDialog.Builder gpsDialog;
      switch (nextPermission) {
        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
          if (gpsHelper.dialog != null) {
            // continue inside the switch moves on to the next permission in the loop.
            continue;
          }
          // Below Q there is no separate background location permission, so nothing is asked.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            continue;
          }
          if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            continue;
          }
          // The background location rationale dialog offers a retry through
          // BackgroundLocationRetryListener, and its dismiss listener gets the helper.
          gpsDialog =
            new androidx.appcompat.app.AlertDialog.Builder(this);
          gpsDialog.setTitle(getString(R.string.gps_dialog_title));
          gpsDialog.setMessage(getString(R.string.gps_dialog_text));
          gpsDialog.setPositiveButton(getString(R.string.txt_OK), new BackgroundLocationRetryListener(gpsHelper, this));
          gpsDialog.setOnDismissListener(new DialogCloseListener(gpsHelper));

          gpsHelper.dialog = gpsDialog.create();
          gpsHelper.dialog.show();
          break;

        case Manifest.permission.ACCESS_FINE_LOCATION:
        case Manifest.permission.ACCESS_COARSE_LOCATION:
          // A denied foreground location permission gets its own rationale dialog. Once it is
          // granted, on Q and later the background permission is checked next.
          if (gpsHelper.dialog == null && grantResults[index] != PackageManager.PERMISSION_GRANTED) {
            gpsDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            gpsDialog.setTitle(getString(R.string.txt_GPS_dialog_title));
            gpsDialog.setMessage(getString(R.string.txt_GPS_dialog_text));
            gpsDialog.setPositiveButton(getString(R.string.txt_OK), new LocationPermissionClickListener(this));
            // The dismiss listener gets the helper and mode 0.
            gpsDialog.setOnDismissListener(new ModeDismissListener(gpsHelper, 0));

            gpsHelper.dialog = gpsDialog.create();
            gpsHelper.dialog.show();
          } else if (gpsHelper.dialog == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Now also check for the background location access permission and if needed show
            // a rationale for it.
            if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
              gpsDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
              gpsDialog.setTitle(getString(R.string.gps_dialog_title));
              gpsDialog.setMessage(getString(R.string.gps_dialog_text));
              gpsDialog.setPositiveButton(getString(R.string.txt_OK), new BackgroundLocationClickListener(gpsHelper, this));
              gpsDialog.setOnDismissListener(new DialogDismissListener(gpsHelper));

              gpsHelper.dialog = gpsDialog.create();
              gpsHelper.dialog.show();
            }
          }
          break;

        case Manifest.permission.POST_NOTIFICATIONS:
          Setting<Boolean> notifySetting = app.preferences.store.useNotifications;
          // A denied notification permission turns off useNotifications and saves it, so the
          // poller stops posting notifications.
          if (grantResults[index] == PackageManager.PERMISSION_DENIED && notifySetting.value) {
            notifySetting.setValue(Boolean.FALSE);
            // The changed setting is saved straight away rather than waiting for onPause.
            app.savePreference(notifySetting);
          }
          break;

        default:
      }
    }

    // After all results are handled, location updates are requested twice, once with the
    // application and once with this activity as the second argument.
    app.requestLocationUpdates(this, app, gpsHelper);
    this.mDriver.requestLocationUpdates(this, this, this.permissionHelper);
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onResume() {
    super.onResume();

    FSDriver app = mDriver;
    // currentActivity marks the screen in front; onPause clears it, and the poller checks it to
    // refresh the history screen.
    app.currentActivity = this;
    // Before login, only currentActivity is set.
    if (app.tracking) {

      // Settings may have changed in another activity, so preferences and history are reloaded on
      // every resume after login.
      app.preferences.loadAll();
      mDriver.changeHistory.loadFromPrefs();

      // When ready is false, every listener held by locationUpdater is restarted for
      // mDriver.activity, and the receive thread is restarted.
      if (!mDriver.ready) {
        mDriver.ready = true;

        LocationUpdater locationSource = app.locationUpdater;
        FSDriverActivity activity = app.activity;
        for (LocationListener nextListener : locationSource.listeners) {
          locationSource.startUpdates(activity, nextListener);
        }

        FleetSync sender = app.sender;
        // A new thread starts only when the sender exists, its running flag is off and the old
        // thread has ended.
        if (sender != null &&
          !sender.running &&
          !sender.receiveThread.isAlive()) {
          sender.running = true;
          // A finished thread cannot be started again, so a new one runs the loop.
          sender.receiveThread = new Thread(new ReceiveLoop(sender), "FSDriver Receive");
          sender.receiveThread.start();
        }
      }

      // phoneText is refreshed from the store before updateTitle reads it for the title.
      phoneText.setText(mDriver.preferences.store.gsmNumber.value);

      // The title is rebuilt on every resume because showNumber may have changed.
      int newOrientation = getResources().getConfiguration().orientation;
      updateTitle(newOrientation);

      ListSelection ids = this.notificationTarget;
      // -1 means no notification target. The adapters hold this same ListSelection instance, so
      // redrawing the lists is enough for them to pick up the ids.
      ids.delRuteId = getIntent()
        .getIntExtra("ssd.android.FSDriver.NOTIFICATION_DELRUTEID", -1);
      ids.befordringsId = getIntent()
        .getIntExtra("ssd.android.FSDriver.NOTIFICATION_BEFORDRINGSID", -1);

      // The lists are redrawn only when a notification target is set, so the adapters can mark
      // that route or stop.
      if ((ids.befordringsId > -1) ||
        (ids.delRuteId > -1)) {
        rutelister.invalidateViews();
        beskedliste.invalidateViews();
      }

      // The countdown starts over from its full length on each resume.
      if (this.idleTimer != null) {
        this.idleTimer.cancel();
        this.idleTimer.start();
      }
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onStart() {
    super.onStart();

    // Before login, this tries to log in with the values onCreate filled in, so valid stored
    // credentials skip the login form.
    if (!mDriver.tracking) {
      OnLoginClick(null);
    }

    FSDriver app = mDriver;
    PermissionHelper gpsHelper = this.permissionHelper;
    // Permissions are requested on every start, and then location updates are requested for the
    // application and for this activity.
    gpsHelper.requestLocationPermissions(this, app);
    app.requestLocationUpdates(this, app, gpsHelper);
    this.mDriver.requestLocationUpdates(this, this, this.permissionHelper);
  }

  //------------------------------------------------------------------------------------------

  public final void shutdown() {
    // This stops what login and onCreate started, in order: the ready flag, the pipelines, the
    // location listeners, the receive thread, the database and finally the task.
    try {
      FSDriver app = mDriver;

      // With ready false, the poller returns without re-posting itself, and onResume would restart
      // the services.
      app.ready = false;

      // Every element of subscriptions must be a Disposable; onCreate adds the two pipeline Disposable
      // instances.
      for (Object nextSubscription : app.subscriptions) {
        ((Disposable) nextSubscription).dispose();
      }

      LocationUpdater locationProvider = app.locationUpdater;
      for (LocationListener nextListener : locationProvider.listeners) {
        // Each listener held by locationUpdater is removed from the location manager.
        locationProvider.locationManager.removeUpdates(nextListener);
      }

      FleetSync sender = app.sender;
      if (sender != null) {
        // running false tells the receive loop to stop, and interrupt wakes the thread if it is
        // blocked in sleep or wait.
        sender.running = false;

        Thread thread = sender.receiveThread;
        thread.interrupt();
        // This waits in 100 ms steps until the thread has ended. An interrupt of the calling
        // thread is swallowed and the wait goes on.
        while (thread.isAlive()) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            // Ignore
          }
        }
        // The next login starts a new receive thread.
        app.sender = null;
      }

      // The database is closed only after the pipelines are disposed and the receive thread has
      // ended.
      app.database.close();

      finishAndRemoveTask();

    } catch (Throwable thrown) {
      // Any throwable, checked or not, leaves this method unchanged through sneakyThrow.
      throw FSDriverActivity.<RuntimeException>sneakyThrow(thrown);
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onStop() {
    super.onStop();
  }

  //------------------------------------------------------------------------------------------

  @SuppressWarnings({"MagicNumber", "NotificationTrampoline"})
  public final NotificationChannel getNotificationChannel(
    boolean important, boolean reset, NotificationManager notificationManager) {

    String name;
    String description;
    AudioAttributes.Builder attributesBuilder;

    // A null manager is looked up here, since onCreate passes none.
    if (notificationManager == null) {
      notificationManager = getSystemService(NotificationManager.class);
    }

    NotificationChannel channel = null;

    // With reset set to false an existing channel is returned untouched; otherwise a new channel
    // is built and registered under the same id.
    if (important) {
      if (!reset) {
        channel = notificationManager.getNotificationChannel(ALARM_CHANNEL_ID);
      }

      if (channel != null) {
        return channel;
      }

      name = getString(R.string.txt_AlarmChannel);
      description = getString(R.string.txt_AlarmDescription);
      // The alarm channel has high importance; both channels use red lights.
      channel = new NotificationChannel(ALARM_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(description);
      channel.enableLights(true);
      channel.setLightColor(Color.RED);
      attributesBuilder = new AudioAttributes.Builder();

    } else {
      name = getString(R.string.txt_WarningChannel);
      description = getString(R.string.txt_WarningDescription);
      if (!reset) {
        channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
      }

      if (channel != null) {
        return channel;
      }

      // The default channel has default importance and otherwise the same light settings.
      channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(description);
      channel.enableLights(true);
      channel.setLightColor(Color.RED);
      attributesBuilder = new AudioAttributes.Builder();
    }

    // Both channels share the default notification sound, with notification usage and sonification
    // content type, and both vibrate.
    AudioAttributes attributes = attributesBuilder
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
    channel.enableVibration(true);
    // Registering an id that already exists does not override the importance or sound the user has
    // set for that channel.
    notificationManager.createNotificationChannel(channel);

    return channel;
  }

  //------------------------------------------------------------------------------------------

  public final URL getServiceUrl() throws MalformedURLException {
    String servicesUrl;
    {
      // An override that is blank after trimming falls back to SoapClient.DEFAULT_URL; any other
      // override is used as entered, without trimming.
      Setting urlSetting = this.mDriver.preferences.store.overrideWebserviceUrl;
      servicesUrl = ("".equals(((String) urlSetting.value).trim())) ? SoapClient.DEFAULT_URL : (String) urlSetting.value;
    }

    // Every occurrence of the SOAP endpoint path is cut out, so a value ending in
    // /FleetSchedAPP.dll/soap/IFleetSchedAPP keeps only the part before it, which becomes the base
    // URL for the update dialog.
    return new URL(servicesUrl.replace("/FleetSchedAPP.dll/soap/IFleetSchedAPP", ""));
  }

  //------------------------------------------------------------------------------------------

  public final void updateTitle(int newOrientation) {

    // smallScreen in any orientation other than landscape uses one title format, everything else the
    // other. The phone number is appended only after login and with showNumber on.
    if ((smallScreen) && (newOrientation != Configuration.ORIENTATION_LANDSCAPE)) {
      // The version name fills the format argument in both title strings.
      this.setTitle(getString(R.string.FSDriver_title_short, mDriver.versionInfo.versionName));
      if (!mDriver.tracking) {
        return;
      }
      if (!mDriver.preferences.store.showNumber.value) {
        return;
      }
      // The phone number comes from the login field, which onResume refreshes from the store.
      this.setTitle(this.getTitle() + " (" + phoneText.getText().toString() + ")");
    } else {
      this.setTitle(getString(R.string.FSDriver_title, mDriver.versionInfo.versionName));
      if (!mDriver.tracking) {
        return;
      }
      if (!mDriver.preferences.store.showNumber.value) {
        return;
      }
      this.setTitle(this.getTitle() + " - (" + getString(R.string.lbl_Phone) + phoneText.getText().toString() + ")");
    }
  }

  //------------------------------------------------------------------------------------------

  public final void showMap() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The map fragment belongs to the main layout. When it is found, MapCameraCallback receives
    // the map once the map is ready.
    mapFragment = (SupportMapFragment)
      fragmentManager.findFragmentById(R.id.mapsFragment);

    if (mapFragment != null) {
      mapFragment.getMapAsync(new MapCameraCallback(this));
    }

    // The web view map starts hidden, which matches mapMode 0.
    mapWebView = findViewById(R.id.googleMapsWebView);
    mapWebView.setVisibility(View.GONE);
  }

  //------------------------------------------------------------------------------------------

  public final class NotificationPoller implements Runnable {
    /**
     * requestRefresh() sets this flag, and it is cleared at the end of the run that handles it.
     * While it is false, a run only re-posts itself.
     */
    public boolean refreshRequested = false;

    public NotificationPoller() {}

    @Override
    @SuppressWarnings("MagicNumber")
    public final void run() {
      // Before onCreate sets ready, or after shutdown() clears it, this returns without
      // re-posting, so the loop stops until it is posted again.
      if (!FSDriverActivity.this.mDriver.ready) {
        return;
      }
      if (this.refreshRequested) {

        // The status icon is updated first on every handled refresh, including when the redraw
        // block is skipped.
        if (FSDriverActivity.this.messageState == ReceiveResult.FatalFejl) {
          FSDriverActivity.this.statusImg.setImageResource(R.drawable.round_flash_on_red);
        } else {
          FSDriverActivity.this.statusImg.setImageResource(R.drawable.round_flash_on_green);
        }

        if (!FSDriverActivity.this.busy) {
          FSDriverActivity.this.busy = true;
          // With a route selected, either the stop list is redrawn or, when a stop is open, its
          // details are reloaded, and the header is refreshed. Without a selected route, the route
          // list is redrawn.
          if (FSDriverActivity.this.routeAdapter.hasSelectedRoute()) {
            if (!FSDriverActivity.this.stopAdapter.hasSelectedStop()) {
              FSDriverActivity.this.beskedliste.invalidateViews();
            } else {
              FSDriverActivity.this.stopAdapter.loadStopDetails(
                FSDriverActivity.this.webView
              );
            }

            DelRute selectedRoute = FSDriverActivity.this.routeAdapter.selectedRoute;
            FSDriverActivity.this.txtHeader.setText(selectedRoute.getListHeader(getApplicationContext()));
            FSDriverActivity.this.txtStatus.setText(selectedRoute.getListHeaderStatus());
            FSDriverActivity.this.txtHeader.setSelected(true);
          } else {
            FSDriverActivity.this.rutelister.invalidateViews();
          }

          // routesFetched asks for one full refreshView() and is then cleared. Otherwise routes are
          // reloaded once the loaded route date is no longer today.
          if (FSDriverActivity.this.mDriver.routesFetched) {
            refreshView();
            FSDriverActivity.this.mDriver.routesFetched = false;

          } else {
            CheckInRecord checkInRecord = FSDriverActivity.this.mDriver.checkInRecord;
            Date routeDate = checkInRecord.getRouteDate();
            // A stored route date from an earlier day, e.g. yesterday's, makes the routes reload
            // and the view refresh.
            if (routeDate != null && !DateUtils.isToday(routeDate.getTime())) {
              checkInRecord.reloadRoutes();
              refreshView();
            }
          }

          FSDriverActivity.this.busy = false;
        }

        // The receive thread adds to pendingChanges under the same lock, so no change is lost
        // between handing them on and clearing the list.
        synchronized (FSDriverActivity.this.mDriver.pendingChanges) {
          if (!FSDriverActivity.this.mDriver.pendingChanges.isEmpty()) {
            // Today's changes go into the history before it is shown again.
            FSDriverActivity.this.mDriver.addRecentChanges(FSDriverActivity.this.mDriver.pendingChanges);

            // If the history screen is in front, it is sent the updated entries. CLEAR_TOP with
            // SINGLE_TOP delivers them to the existing instance instead of opening a new one.
            Activity currentActivity = FSDriverActivity.this.mDriver.currentActivity;
            if (currentActivity != null) {
              Class<? extends Activity> activityClass = currentActivity.getClass();
              if (activityClass == HistorikActivity.class) {
                Intent historyIntent = new Intent(FSDriverActivity.this, HistorikActivity.class);
                historyIntent.putParcelableArrayListExtra("HISTORIK", FSDriverActivity.this.mDriver.changeHistory.entries);
                historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //ok
                historyIntent.setAction(Intent.ACTION_MAIN);
                historyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                FSDriverActivity.this.startActivityForResult(historyIntent, 200); //Till at starte HistoryActivity
              }
            }

            // The changes are sorted newest first before the first is taken, so the
            // snackbar shows the change that sorts first.
            Collections.sort(
              FSDriverActivity.this.mDriver.pendingChanges,
              new HistorikOrderComparator());

            // The first change after sorting is taken out of the list and used for the
            // single-change notification and the snackbar.
            AendringsBesked besked =
              FSDriverActivity.this.mDriver.pendingChanges.removeFirst();

            if (FSDriverActivity.this.mDriver.preferences.store.useNotifications.value) {
              FSDriverActivity.this.showNotification(besked);
            }

            if (FSDriverActivity.this.mDriver.preferences.store.useToast.value) {
              Snackbar mySnackbar =
                Snackbar.make(findViewById(R.id.frameLayout), besked.getBesked(), Snackbar.LENGTH_INDEFINITE);
              // The snackbar's action hands the change to NotificationClickListener together with
              // this activity.
              mySnackbar.setAction(R.string.txt_Gotit, new NotificationClickListener(FSDriverActivity.this, besked));
              BaseTransientBottomBar.Behavior behavior = new BaseTransientBottomBar.Behavior();
              behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);

              mySnackbar.setBehavior(behavior);
              // Visible time is (toastSeconds - 1) * 1000 ms, e.g. 5 gives 4000 ms; 1 or less
              // gives 0.
              int visibleMillis = 0;
              if (FSDriverActivity.this.mDriver.preferences.store.toastSeconds.value > 1) {
                visibleMillis = (FSDriverActivity.this.mDriver.preferences.store.toastSeconds.value - 1) * 1000;
              }
              CountDownTimer snackbarDismissTimer =
                new SnackbarAutoHideTimer(visibleMillis, mySnackbar);
              mySnackbar.show();
              snackbarDismissTimer.start();
            }

            // Each remaining change gets its own notification only while notifications are on;
            // otherwise the loop stops and clear() below drops them.
            while (!FSDriverActivity.this.mDriver.pendingChanges.isEmpty()) {
              if (FSDriverActivity.this.mDriver.preferences.store.useNotifications.value) {
                FSDriverActivity.this.showNotification(
                  FSDriverActivity.this.mDriver.pendingChanges.removeFirst());
              } else {
                break;
              }
            }

            // The sound plays once per batch, however many changes it holds, and a failure to play
            // is only logged.
            if (FSDriverActivity.this.mDriver.preferences.store.useSound.value) {
              try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone alarmSound = RingtoneManager.getRingtone(getApplicationContext(), uri);
                alarmSound.play();
              } catch (Exception e) {
                Log.e("FSDriver", e.getMessage(), e);
              }
            }
            // Clearing inside the lock means each batch is handled once, including changes that
            // were not shown.
            FSDriverActivity.this.mDriver.pendingChanges.clear();
          }
        }

        // refreshView() calls requestRefresh() during this run, and this line clears that request,
        // so it does not cause a second pass.
        this.refreshRequested = false;
      }
      // The poller re-posts itself 10 ms later on the main looper, and onDestroy removes it.
      FSDriverActivity.this.pollHandler.postDelayed(this, 10L);
    }
  }

  //------------------------------------------------------------------------------------------

  public final void initAdapter(BefordringList list) {
    // The old adapter is detached from its list and listeners, so the list no longer reaches it
    // and it no longer holds them.
    StopListAdapter oldAdapter = stopAdapter;
    if (oldAdapter != null) {
      oldAdapter.clearSelection();
      if (oldAdapter.stopList != null) {
        oldAdapter.stopList.adapter = null;
        oldAdapter.stopList = null;
      }
      oldAdapter.mapListener = null;
      oldAdapter.changeListener = null;
    }

    // The new adapter starts with no selection. It and the list point at each other, as with the
    // route list, and it shares notificationTarget.
    stopAdapter =
      new StopListAdapter(FSDriverActivity.this, list, FSDriverActivity.this.notificationTarget);
    stopAdapter.selectedPosition = -1;
    stopAdapter.selectedStop = null;
    // The map and change listeners are bound to this adapter with codes 0 and 6.
    stopAdapter.mapListener = new ActionClickListener(0, stopAdapter);
    stopAdapter.changeListener = new CancelClickListener(6, stopAdapter);
    stopAdapter.stopList = list;
    list.adapter = stopAdapter;
    // New stop adapters always take the stored stop-list font size.
    stopAdapter.textSize = mDriver.preferences.store.orderTextSize.value;
    beskedliste.setAdapter(stopAdapter);
  }

  //------------------------------------------------------------------------------------------

  @SuppressWarnings("MagicNumber")
  public final void restartIdleTimer() {
    // A running timer is cancelled before it is replaced, and the new timer is not started here.
    if (this.idleTimer != null) {
      this.idleTimer.cancel();
    }

    // The timeout is logoutTimeout hours in ms, e.g. 8 hours gives 28,800,000 ms. When it
    // runs out, shutdown() closes the app; a value of 0 runs out as soon as the timer starts.
    final long timeoutMillis = mDriver.preferences.store.logoutTimeout.value * 3600000L;
    // The timer ticks once a second, and the ticks do nothing.
    this.idleTimer = new CountDownTimer(timeoutMillis, 1000L) {
      @Override
      public final void onFinish() {
        shutdown();
      }

      @Override
      public final void onTick(long millisUntilFinished) {
        //Nothing doing here
      }
    };
  }

  //------------------------------------------------------------------------------------------

  public final void refreshView() {
    // The view shows one of three states: route list with no route selected, stop list with a
    // route selected, stop details with a stop selected. The map panel shows only when smallScreen is
    // false and the map is enabled.
    if (!smallScreen && mDriver.preferences.store.useGoogleMap.value) {
      mapPanel.setVisibility(View.VISIBLE);
    } else {
      mapPanel.setVisibility(View.GONE);
    }

    // The busy indicator is hidden on every refresh.
    findViewById(R.id.busyIndicator).setVisibility(View.GONE);
    // mapMode goes back to 0, but visibility is left to the next setMapVisibility call.
    mapMode = 0;
    // The panel is re-created only when its type no longer fits useMultipleCheckInOut; otherwise
    // it is refreshed in place. Disabling the panel hides its bars and sets statusPanel to null,
    // which also hides the refresh menu item.
    if (mDriver.preferences.store.useCheckInOut.value) {
      if (mDriver.preferences.store.useMultipleCheckInOut.value) {
        // The exact class is compared, so a panel is rebuilt whenever the setting switches between
        // the two types.
        if ((this.statusPanel == null) || (
          this.statusPanel.getClass() != HistoryPanel.class)) {
          HistoryPanel panel = new HistoryPanel();
          this.statusPanel = panel;
          panel.bind(this, this.mDriver);
        } else {
          this.statusPanel.updateViews();
        }
      } else {
        if ((this.statusPanel == null) || (
          this.statusPanel.getClass() != StatusPanel.class)) {
          StatusPanel panel = new StatusPanel();
          this.statusPanel = panel;
          panel.bind(this, this.mDriver);
        } else {
          this.statusPanel.updateViews();
        }
      }
    } else {
      View bar = findViewById(R.id.navBar);
      if (bar != null) {
        bar.setVisibility(View.GONE);
        bar.setEnabled(false);
      }
      bar = findViewById(R.id.messageBar);
      if (bar != null) {
        bar.setVisibility(View.GONE);
        bar.setEnabled(false);
      }
      bar = findViewById(R.id.statusBar);
      if (bar != null) {
        bar.setVisibility(View.GONE);
        bar.setEnabled(false);
      }
      this.statusPanel = null;
    }
    // With a route selected, the route list is hidden and the map overlay is enabled.
    if (routeAdapter.hasSelectedRoute()) {
      mapOverlay.setEnabled(true);
      rutelister.setVisibility(View.GONE);
      if (stopAdapter.hasSelectedStop()) {

        // Stop details: the lists and the note are hidden, the web view is shown, and one of the
        // two button rows appears.
        sldGrup.setVisibility(View.GONE);
        listGrup.setVisibility(View.GONE);
        beskedliste.setVisibility(View.GONE);
        noteTxt.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);

        Befordring selectedStop = stopAdapter.selectedStop;
        // Stops of type bstOp show the hent buttons; every other stop, and a null stop, show slip.
        if ((selectedStop != null) &&
          (selectedStop.getStopType()
            .equals(
              BefordringsStopType.bstOp))) {
          hent.setVisibility(View.VISIBLE);
          slip.setVisibility(View.GONE);
        } else {
          hent.setVisibility(View.GONE);
          slip.setVisibility(View.VISIBLE);
        }
      } else {

        // Stop list: the stop group and stop list are shown, and the web view and action buttons
        // are hidden.
        listGrup.setVisibility(View.GONE);

        sldGrup.setVisibility(View.VISIBLE);
        beskedliste.setVisibility(View.VISIBLE);

        webView.setVisibility(View.GONE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);

        hent.setVisibility(View.GONE);
        slip.setVisibility(View.GONE);
      }
    } else {
      // Route list: both action rows, the stop views and the note are hidden. The stop adapter is
      // replaced with an empty one, which drops any stop selection.
      hent.setVisibility(View.GONE);
      slip.setVisibility(View.GONE);
      sldGrup.setVisibility(View.GONE);
      rutelister.setVisibility(View.VISIBLE);
      beskedliste.setVisibility(View.GONE);
      noteTxt.setVisibility(View.GONE);
      listGrup.setVisibility(View.VISIBLE);
      initAdapter(new BefordringList());
      mapOverlay.setEnabled(false);
      webView.setVisibility(View.GONE);
      zoomInButton.setVisibility(View.VISIBLE);
      zoomOutButton.setVisibility(View.VISIBLE);
    }
    // Every redraw also asks the poller for a refresh.
    requestRefresh();
  }

  //------------------------------------------------------------------------------------------
  @SuppressWarnings("MagicConstant")
  public final void setMapVisibility(int mode) {

    // Any exception is ignored, including mapWebView still being null when showMap has not run.
    try {
      switch (mode) {
        case 0:
          // Only the map fragment
          mapWebView.setVisibility(View.GONE);
          if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
          }
          break;

        case 2:
          // Both the web view and the map fragment
          mapWebView.setVisibility(View.VISIBLE);
          if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
          }
          break;

        // Mode 1, and any value other than 0 or 2, shows only the web view.
        default:
          // Only the web view
          mapWebView.setVisibility(View.VISIBLE);

          if (mapFragment != null) {
            View view = mapFragment.getView();
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          break;
      }
      // The panel is laid out again after its children changed visibility.
      mapPanel.requestLayout();
    } catch (Exception ignored) {
      // Ignore
    }
  }

  //------------------------------------------------------------------------------------------

  public void btnTilbageOnClick(View view) {
    onBackPressed();
  }

  //------------------------------------------------------------------------------------------

  public void btnToggleGPSLock(View view) {
    int drawable;
    // Each click flips the lock state and swaps the button's left icon to match.
    if (gpsLocked) {
      drawable = R.drawable.gps_not_lock;
      gpsTogButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
      gpsLocked = false;
    } else {
      drawable = R.drawable.gps_lock;
      gpsTogButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
      gpsLocked = true;
    }
  }

  //------------------------------------------------------------------------------------------

  public void btnToggleMap(View view) {
    // The mode cycles 0, 1, 2, 0, which shows the fragment only, then the web view only, then
    // both.
    this.mapMode = this.mapMode + 1;
    if (this.mapMode > 2) {
      this.mapMode = 0;
    }
    setMapVisibility(this.mapMode);
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onBackPressed() {
    // This steps back one level: stop details to the stop list, stop list to the route list. On
    // the route list it clears and redraws. Any exception clears the stop selection and tries
    // again.
    // Before login there are no lists; Back leaves the login screen.
    if (!mDriver.tracking) {
      super.onBackPressed();
      return;
    }
    try {
      // With no route selected, Back clears any stop selection and redraws the route list.
      if (!routeAdapter.hasSelectedRoute()) {
        stopAdapter.clearSelection();
        refreshView();

      } else if (!stopAdapter.hasSelectedStop()) {

        // The route is remembered so the route list can scroll back to its row after the selection
        // is cleared.
        DelRute selectedRoute = routeAdapter.selectedRoute;

        routeAdapter.selectedIndex = -1;
        routeAdapter.selectedRoute = null;

        refreshView();
        rutelister.setSelection(routeAdapter.getPosition(selectedRoute));

      } else {

        // The stop is remembered so the stop list can scroll back to it and its route's note can
        // be shown.
        Befordring selectedStop = stopAdapter.selectedStop;

        stopAdapter.clearSelection();

        refreshView();
        // showRoute builds a new stop adapter, so the position is looked up in that new adapter.
        showRoute(routeAdapter.selectedRoute);

        beskedliste.setSelection(stopAdapter.getPosition(selectedStop));

        // The note is shown only when the stop's route has a non-empty one.
        if (selectedStop.getDelRute().getNote().isEmpty()) {
          noteTxt.setVisibility(View.GONE);
          noteTxt.setText("");
        } else {
          noteTxt.setVisibility(View.VISIBLE);
          noteTxt.setText(selectedStop.getDelRute().getNote());
        }
      }
    } catch (Exception ignored) {
      // On any exception, the stop selection is cleared and Back runs again with no stop selected.
      stopAdapter.clearSelection();
      onBackPressed();
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onLocationChanged(Location location) {
    // A null location is ignored, and latitude and longitude keep their last values.
    if (location != null) {
      try {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
      } catch (Exception ignored) {
        // Ignore
      }
    }
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onProviderDisabled(String provider) {
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onProviderEnabled(String provider) {
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onRestart() {
    super.onRestart();
  }

  //------------------------------------------------------------------------------------------
  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras) {
  }

  //------------------------------------------------------------------------------------------

  @Override
  public final void onUserInteraction() {
    super.onUserInteraction();
    // Every interaction restarts the full idle countdown. The running countdown is cancelled
    // first, or each start would add another chain of ticks.
    if (this.idleTimer != null) {
      this.idleTimer.cancel();
      this.idleTimer.start();
    }
  }

  //------------------------------------------------------------------------------------------

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the throwable is thrown as it is whatever its type.
    // The return type only lets callers write throw.
    throw (T) thrown;
  }

  //------------------------------------------------------------------------------------------

  @SuppressWarnings("MagicNumber")
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the settings result (100) does any work; history (200) and preview (300) returns are
    // ignored.
    switch (requestCode) {
      case 100:
        mDriver.preferences.loadAll();
        FSDriver app = this.mDriver;
        PermissionHelper gpsHelper = this.permissionHelper;
        // As in onStart, permissions are requested again and location updates are re-requested for
        // the application and this activity.
        gpsHelper.requestLocationPermissions(this, app);
        app.requestLocationUpdates(this, app, gpsHelper);
        this.mDriver.requestLocationUpdates(this, this, this.permissionHelper);

        if (mDriver.tracking) {
          refreshView();
        }

        // Bit value 1, as in resultCode 1 or 3: after login, the sender's last inbound and
        // outbound check times are nulled and routes reload; before login, the login form is
        // refilled from the store.
        if ((resultCode & 1) == 1) {
          if (mDriver.tracking) {
            FleetSync sender = mDriver.sender;
            sender.lastOutboundCheck = null;
            sender.lastInboundCheck = null;

            mDriver.checkInRecord.reloadRoutes();
          } else {
            phoneText.setText(mDriver.preferences.store.gsmNumber.value);
            accountText.setText(mDriver.preferences.store.accountName.value);
            clientText.setText(mDriver.preferences.store.password.value);
          }
        }

        if ((resultCode & 2) == 2) {
          if (mDriver.tracking) {
            // Turning the map on shows the panel, sets up the fragment, starts a new refresh
            // handler and reapplies the current mode. Turning it off only hides the panel.
            if ((this.mapPanel.getVisibility() == View.GONE) && (mDriver.preferences.store.useGoogleMap.value)) {
              this.mapPanel.setVisibility(View.VISIBLE);
              showMap();

              this.mapHandler = new Handler(Looper.getMainLooper());
              this.mapHandler.postDelayed(new MapRefreshRunnable(this), 1000L);

              setMapVisibility(this.mapMode);
            } else if ((this.mapPanel.getVisibility() == View.VISIBLE) && (!mDriver.preferences.store.useGoogleMap.value)) {
              this.mapPanel.setVisibility(View.GONE);
            }
          }
        }

        // Both bits set, i.e. resultCode 3, rebuild the idle timer with the current logoutTimeout.
        // The returning activity's onResume then starts it.
        if ((resultCode & 3) == 3) {
          restartIdleTimer();
        }
        break;

      case 200: //History activity is closed
      case 300: //Preview activity is closed
        break;
      default:
    }
  }
  //----------------------------------------------------------------------------------------
}
