/*
 * Shows report, goal, average and graph cards for one publisher and period, filled by a background
 * loader. onCreateView finds the cards, applies the legacy-field settings, routes card events to
 * the host's listener, and starts the loader. onLoadFinished binds the loaded data to all four
 * cards and, if configure asked for it, runs one export. The publisher, date range and period
 * index come from configure or restored state; selectPeriod and refreshCards restart the loader
 * with fresh arguments. Between attach and detach the listener is the host activity; otherwise it
 * is a no-op.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import charts.BarChartView;
import com.service.common.DateUtils;
import com.service.common.CommonUtils;
import com.service.reports.preferences.GeneralPreference;
import loaders.AsyncDataLoader;
import loaders.LoaderFragment;

public class ReportTotalFragment extends LoaderFragment implements LoaderManager.LoaderCallbacks<ReportDataSource.ReportData> {

  /**
   * The no-op listener lets card callbacks that arrive before attach or after detach do nothing
   * instead of hitting a null.
   */
  private static final TotalReportListener emptyListener = new TotalReportListener() {

    public void onDataChanged() {

    }

    public void onNotesClicked(DateUtils.CalendarDate day, int period) {

    }

    public void onDataClicked(DateUtils.DataPoint point) {

    }

    public void onCardClicked() {

    }

  };

  private TotalReportListener listener = emptyListener;

  private CardReport reportCard;

  private CardGoal goalCard;

  private CardAverage averageCard;

  private CardReportGraph graphCard;

  private ReportHelper.PublisherFilter publisher;

  private DateUtils.CalendarDate dateRange;

  private int periodIndex;

  /**
   * One-shot flag set through configure and cleared after the first finished load has run the
   * export.
   */
  private boolean exportWhenLoaded = false;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement TotalReportListener, or attaching throws.
    if (!(activity instanceof TotalReportListener)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    listener = (TotalReportListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sets the inherited loaderCallbacks field in onCreate so it is already set when onCreateView
    // calls initLoader.
    loaderCallbacks = this;
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    View view = layoutInflater.inflate(R.layout.fragment_total, viewGroup, false);
    reportCard = (CardReport) view.findViewById(R.id.ReportTotal);
    goalCard = (CardGoal) view.findViewById(R.id.ReportGoal);
    averageCard = (CardAverage) view.findViewById(R.id.ReportAvg);
    graphCard = (CardReportGraph) view.findViewById(R.id.ReportGraph);
    // This must follow the findViewById calls, because it writes into the report and average
    // cards.
    applyLegacyFields();
    reportCard.setOnChangedListener(new CommonUtils.ChangeListener() {

      @Override
      public void onChanged(View view) {
        listener.onDataChanged();
      }

    });
    reportCard.setOnClickNotesListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Passes the date range and period index held by the card's bound report, not the
        // fragment's own fields.
        listener.onNotesClicked(reportCard.report.dateRange, reportCard.report.periodIndex);
      }
    });
    reportCard.setOnClickCardListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onCardClicked();
      }

    });
    graphCard.setOnClickDataListener(new BarChartView.DataClickListener() {

      @Override
      public void onDataClick(View v, DateUtils.DataPoint point, int position) {
        listener.onDataClicked(point);
      }

    });
    // Loading starts only after the cards exist, since onLoadFinished binds into them.
    initLoader(getLoaderArgs());
    return view;
  }

  @Override
  public Loader<ReportDataSource.ReportData> onCreateLoader(int id, Bundle args) {
    return new TotalReportLoader(context, publisher, args);
  }

  @Override
  public void onLoadFinished(Loader<ReportDataSource.ReportData> loader, ReportDataSource.ReportData report) {
    // Only loader id 0 is handled; results from other ids are ignored.
    if (loader.getId() == 0) {

      // The loaded data's publisher is replaced with the fragment's current one before any card is
      // bound.
      report.publisher = publisher;

      reportCard.bind(report);

      goalCard.bindGoal(report);

      averageCard.bindReport(report, ReportHelper.getLdcTitle(context));

      graphCard.bindData(report);

      // run the action that waited for the data to be loaded
      if (exportWhenLoaded) {
        // The export runs after binding so the card holds the new data, and the flag is cleared so
        // later reloads do not export again.
        reportCard.onExportClick();
        exportWhenLoaded = false;
      }

    }
  }

  @Override
  public void onLoaderReset(Loader<ReportDataSource.ReportData> loader) {
    // do nothing
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = emptyListener;
  }

  @Override
  public void onRestoreState(Bundle state) {
    // Reads the same keys onSaveState writes, so the two must stay in step.
    publisher = new ReportHelper.PublisherFilter(state);
    dateRange = new DateUtils.CalendarDate(state);
    periodIndex = state.getInt(ReportHelper.PERIOD_INDEX_KEY);
  }

  @Override
  public void onSaveState(Bundle state) {
    publisher.addToBundle(state);
    dateRange.saveTo(state);
    state.putInt(ReportHelper.PERIOD_INDEX_KEY, periodIndex);
  }

  /**
   * These null checks make calls made before onCreateView do nothing.
   */
  public void rerunCardAction() {
    if (reportCard != null) {
      reportCard.rerunAction();
    }
  }

  public void refreshCards() {
    // Skipped while context is null; otherwise settings are reapplied and the loader restarts.
    if (context != null) {
      applyLegacyFields();
      restartLoader(getLoaderArgs());
    }
  }

  private void applyLegacyFields() {
    // One settings object is shared by the report and average cards.
    boolean enabled = GeneralPreference.IsLegacyFieldsEnabled(context);
    CardReport.ReportSettings settings = CardReport.loadSettings(context);
    reportCard.settings = settings;
    averageCard.metrics = settings;
    reportCard.legacyFieldsEnabled = enabled;
    averageCard.legacyFieldsEnabled = enabled;
  }

  public void selectPeriod(DateUtils.CalendarDate newDateRange, int newPeriodIndex) {
    // Reloads only when the index or the range differs; the same range and index leave the current
    // data in place.
    if (periodIndex != newPeriodIndex || !dateRange.isSameAs(newDateRange)) {
      setPeriod(newDateRange, newPeriodIndex);
      restartLoader(getLoaderArgs());
    }
  }

  private void setPeriod(DateUtils.CalendarDate newDateRange, int newPeriodIndex) {
    dateRange = newDateRange.copy();
    periodIndex = newPeriodIndex;
  }

  public void scrollToTop() {
    // Assumes the fragment's root view is a ScrollView; getView is null before the view is
    // created.
    ScrollView scroll = (ScrollView) getView();
    if (scroll != null) {
      scroll.smoothScrollTo(0, 0);
    }
  }

  public void openGoal() {
    if (reportCard != null) {
      reportCard.openGoal();
    }
  }

  public void performCardAction(int action, boolean attachFiles) {
    if (reportCard != null) {
      reportCard.performActionWithFlags(action, attachFiles);
    }
  }

  public void startExport() {
    // Exports at once from whatever the card holds, without waiting for a load and without
    // touching `exportWhenLoaded`.
    if (reportCard != null)
      reportCard.onExportClick();
  }

  public void configure(ReportHelper.PublisherFilter selectedPublisher, DateUtils.CalendarDate range, int selectedPeriodIndex) {
    publisher = selectedPublisher;
    setPeriod(range, selectedPeriodIndex);
  }

  /**
   * Sets the export flag after the period, so the next finished load runs the export.
   */
  public void configure(ReportHelper.PublisherFilter selectedPublisher, DateUtils.CalendarDate range, int selectedPeriodIndex, boolean exportWhenLoaded) {
    configure(selectedPublisher, range, selectedPeriodIndex);
    this.exportWhenLoaded = exportWhenLoaded;
  }

  /**
   * Does not restart the loader; it only notifies the report card.
   */
  public void setPublisher(ReportHelper.PublisherFilter selectedPublisher) {
    publisher = selectedPublisher;
    if (reportCard != null) {
      reportCard.setPublisherChanged(selectedPublisher);
    }
  }

  public static final class TotalReportLoader extends AsyncDataLoader<ReportDataSource.ReportData> {

    private final ReportHelper.PublisherFilter publisher;

    private final DateUtils.CalendarDate dateRange;

    private final int periodIndex;

    private final Context context;

    private ReportDataSource.ReportData cachedReport;

    public TotalReportLoader(Context context, ReportHelper.PublisherFilter publisher, Bundle bundle) {
      super(context);
      this.context = context;
      this.publisher = publisher;
      this.cachedReport = null;
      dateRange = new DateUtils.CalendarDate(bundle);
      periodIndex = bundle.getInt(ReportHelper.PERIOD_INDEX_KEY);
    }

    @Override
    public ReportDataSource.ReportData loadInBackground() {

      // Loads only once per loader instance and returns the cached result on later calls, so a
      // changed period needs a new loader.
      if (cachedReport == null) {

        ReportDataSource dataSource = new ReportDataSource(context, true, publisher);
        try {
          // The data source is closed in finally even if open or load throws.
          dataSource.open();
          cachedReport = dataSource.load(dateRange, periodIndex);
        } finally {
          dataSource.close();
        }
      }

      return cachedReport;
    }

  }

  /**
   * The host activity implements this interface to receive the card events this fragment forwards.
   */
  public interface TotalReportListener {

    public void onDataChanged();

    public void onNotesClicked(DateUtils.CalendarDate day, int period);

    public void onDataClicked(DateUtils.DataPoint point);

    public void onCardClicked();

  }

}
