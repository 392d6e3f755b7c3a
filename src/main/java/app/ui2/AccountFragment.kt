package app.ui2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.JobIntentService
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.map.BillingCallbacks
import app.map.BillingException
import app.map.BillingManager
import app.map.PurchaseData
import app.map.ResponseListener
import app.map.WebViewFragment
import app.diskcache.MultiTaskHandler
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams
import com.albetia.smarttruckroute4.services.AccountJobIntentService
import app.common.UiHelpers
import app.preference.dialog.EditPairDialog
import app.preference.dialog.ProgressDialog
import java.util.Arrays
import java.util.Collections
import app.route.StringListParcel
import app.broadcast.ServiceResultReceiver
import runnables.ResultRunnable
import app.tasks.VoiceSelectRunnable
import app.map.util.GpsUtils
import app.map.util.MapViewModel
import support.EnumOrdinals

open class AccountFragment : Fragment(), View.OnClickListener, BillingCallbacks {
    @JvmField var scrollView: ScrollView? = null
    @JvmField var planNameText: TextView? = null
    @JvmField var planPriceText: TextView? = null
    @JvmField var planPeriodText: TextView? = null
    @JvmField var planStatusText: TextView? = null
    @JvmField var planRenewText: TextView? = null
    @JvmField var planExpiryText: TextView? = null
    @JvmField var subscribeButton: Button? = null
    @JvmField var restoreButton: Button? = null
    @JvmField var installId: String? = null
    @JvmField var activateEmail: String? = null
    @JvmField var activateOrderId: String? = null
    @JvmField var activating: Boolean = false
    @JvmField var restoring: Boolean = false
    @JvmField var restoringByPhone: Boolean = false
    @JvmField val billingClient: BillingManager = BillingManager()
    @JvmField var restoreEmail: String? = null
    @JvmField var restoreOrderId: String? = null
    @JvmField var restorePhone: String? = null
    @JvmField var progressDialog: ProgressDialog? = null
    @JvmField var dialog: DialogInterface? = null
    @JvmField var viewModel: MapViewModel? = null
    @JvmField val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), MultiTaskHandler(this, 9) as ActivityResultCallback<ActivityResult>
    )
    @JvmField val intentReceiver: ServiceResultReceiver = ServiceResultReceiver(this, 3)

    final override fun onServiceDisconnected() {
        // Billing callbacks may arrive off the main thread; re-dispatch them there.
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(DeferredAction(this, 1))
        } else {
            val view: Button? = this.subscribeButton
            if (view != null) {
                view.isEnabled = false
            }
        }
    }

    final override fun onBillingError(ex: BillingException) {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(ResultRunnable(8, this, ex))
        } else {
            if (-4 != ex.responseCode) {
                val activity: FragmentActivity? = this.getActivity()
                if (!GpsUtils.isActivityGone(activity)) {
                    Toast.makeText(activity, getErrorMessage(activity!!, ex), 0).show()
                }
            }
        }
    }

    final override fun onPurchasesLoaded(result: Int, purchases: List<*>?) {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(ResultRunnable(this, result, 1, purchases))
        } else {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                if (result != 0 || purchases == null || purchases.isEmpty()) {
                    if (1 == result) {
                        Toast.makeText(activity, "Purchase was canceled", 0).show()
                        return
                    }
                    Toast.makeText(activity, "There was an error (" + result + ")", 0).show()
                    return
                }
                val list: MutableList<PurchaseData> = ArrayList<PurchaseData>()
                for (item in purchases) {
                    val purchaseData: PurchaseData = item as PurchaseData
                    if (1 == purchaseData.purchaseState) {
                        if (!purchaseData.acknowledged) {
                            val purchaseToken: String? = purchaseData.purchaseToken
                            if (purchaseToken != null) {
                                val billingManager: BillingManager = this.billingClient
                                if (billingManager.isConnected()) {
                                    val client = billingManager.billingClient
                                    val params: ConsumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                                    client.consumeAsync(params, billingManager)
                                }
                            }
                        }
                        list.add(purchaseData)
                    }
                }
                if (!list.isEmpty()) {
                    GpsUtils.setOrientationLock(activity, true)
                    val dialog: ProgressDialog? = this.progressDialog
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                    this.progressDialog = ProgressDialog.show(
                        activity, this.getString(2132018184), true, DialogCancelListener(
                            this, 9
                        )
                    )
                    val context: Context = activity!!.applicationContext
                    val intent: Intent = UiHelpers.createIntent(
                        context,
                        AccountJobIntentService::class.java,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.subscribe"
                    )
                    intent.putExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra.bundle", GpsUtils.createBundle(
                            list,
                            "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_purchase_data"
                        )
                    )
                    JobIntentService.enqueueWork(
                        context,
                        AccountJobIntentService::class.java,
                        2147477647,
                        intent
                    )
                }
            }
        }
    }

    final override fun onProductDetailsLoaded(products: List<*>?, ex: BillingException?) {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(BackgroundTask(this, products, ex, 0))
        } else {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                GpsUtils.setOrientationLock(activity, false)
                val dialog: ProgressDialog? = this.progressDialog
                if (dialog != null) {
                    dialog.dismiss()
                    this.progressDialog = null
                }
                if (products != null) {
                    if (!products.isEmpty()) {
                        val planListAdapter: PlanListAdapter = PlanListAdapter(activity, products)
                        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                        alertDialogBuilder.setTitle(2132018952)
                        val clickListener: MultiClickListener = MultiClickListener(0, this, planListAdapter)
                        alertDialogBuilder.setAdapter(planListAdapter, clickListener)
                        alertDialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(8))
                        alertDialogBuilder.setOnCancelListener(DialogCancelListener(this, 10))
                        val alertDialog: AlertDialog = alertDialogBuilder.create()
                        alertDialog.listView.setDivider(null)
                        alertDialog.show()
                        this.dialog = alertDialog
                    } else {
                        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                        alertDialogBuilder.setMessage(2132019005)
                        alertDialogBuilder.setNegativeButton(android.R.string.ok, DismissClickListener(9))
                        val cancelListener: DialogCancelListener = DialogCancelListener(this, 11)
                        alertDialogBuilder.setOnCancelListener(cancelListener)
                        val alertDialog: AlertDialog = alertDialogBuilder.create()
                        GpsUtils.showDialog(alertDialog)
                        this.dialog = alertDialog
                    }
                } else if (ex != null) {
                    val errorMessage: String? = getErrorMessage(activity!!, ex)
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(activity, errorMessage, 0).show()
                    }
                }
            }
        }
    }

    final override fun onAcknowledged(result: Int) {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(VoiceSelectRunnable(result, 2, this))
        } else {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity) && result != 0 && result != 1) {
                Toast.makeText(
                    activity, "There was an error (" + result + ") acknowledging the purchase.", Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun showActivateDialog(str: String?, str2: String?) {
        if (!this.activating) {
            this.activating = true
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                this.activateEmail = str
                this.activateOrderId = str2
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                alertDialogBuilder.setTitle(2132018183)
                val string: String? = activity!!.getString(2132018180, str, str2)
                alertDialogBuilder.setMessage(string)
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(10))
                alertDialogBuilder.setPositiveButton(
                    2132018181,
                    AccountDialogClickListener(this, 8)
                )
                alertDialogBuilder.setOnCancelListener(DialogCancelListener(this, 14))
                val alertDialog: AlertDialog = alertDialogBuilder.create()
                alertDialog.setCanceledOnTouchOutside(false)
                GpsUtils.showDialog(alertDialog)
                this.dialog = alertDialog
            }
        }
    }

    final override fun onFinished() {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(DeferredAction(this, 0))
        } else {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                val view: Button? = this.subscribeButton
                if (view != null) {
                    view.isEnabled = true
                    val arguments: Bundle? = this.getArguments()
                    if (arguments != null
                        && arguments.containsKey("com.albetia.smarttruckroute4.au.accountfragment.extra.show_plans")
                        && arguments.getBoolean("com.albetia.smarttruckroute4.au.accountfragment.extra.show_plans", false)
                    ) {
                        arguments.putBoolean("com.albetia.smarttruckroute4.au.accountfragment.extra.show_plans", false)
                        this.subscribeButton?.performClick()
                    } else if (arguments != null
                        && arguments.containsKey("com.albetia.smarttruckroute4.au.accountfragment.extra.show_restore")
                        && arguments.getBoolean("com.albetia.smarttruckroute4.au.accountfragment.extra.show_restore", false)
                    ) {
                        arguments.putBoolean("com.albetia.smarttruckroute4.au.accountfragment.extra.show_restore", false)
                        this.showRestoreByPhoneDialog()
                    }
                }
                val billingManager: BillingManager = this.billingClient
                if (billingManager.isConnected()) {
                    val stringListParcel: StringListParcel? = viewModel!!.cache.get("SAVED_PRODUCTSKUS") as StringListParcel?
                    if (stringListParcel != null) {
                        handleProductSkus(stringListParcel)
                    } else {
                        try {
                            billingManager.queryPurchases()
                        } catch (e: BillingException) {
                            Toast.makeText(activity, getErrorMessage(activity!!, e), 0).show()
                        }
                    }
                }
            }
        }
    }

    final override fun onMessage(result: Int, str: String?) {
        if (GpsUtils.isNotMainThread()) {
            Handler(Looper.getMainLooper()).post(ResultRunnable(this, result, 2, str))
        } else {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity) && result != 0 && result != 1) {
                Toast.makeText(
                    activity, "There was an error (" + result + ") consuming the purchase.", Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    final override fun onClick(view: View) {
        val id: Int = view.id
        if (2131427389 == id) {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                GpsUtils.setOrientationLock(activity, true)
                val dialog: ProgressDialog? = this.progressDialog
                if (dialog != null) {
                    dialog.dismiss()
                }
                this.progressDialog = ProgressDialog.show(
                    activity, this.getString(2132018216), true, DialogCancelListener(
                        this, 15
                    )
                )
                val serviceClass: Class<AccountJobIntentService> = AccountJobIntentService::class.java
                val applicationContext: Context = activity!!.applicationContext
                JobIntentService.enqueueWork(
                    applicationContext, serviceClass, 2147477647, UiHelpers.createIntent(
                        applicationContext,
                        AccountJobIntentService::class.java,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_product_skus"
                    )
                )
            }
        } else if (2131427390 == id) {
            this.showRestoreByPhoneDialog()
        }
    }

    final override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val viewModelProvider: ViewModelProvider = ViewModelProvider(
            this.viewModelStore, this.defaultViewModelProviderFactory, this.defaultViewModelCreationExtras
        )
        val modelClass = MapViewModel::class
        val canonicalName: String? = modelClass.qualifiedName
        if (canonicalName == null) {
            throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        }
        this.viewModel = viewModelProvider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass.java) as MapViewModel
        this.billingClient.connect(requireContext(), this)
    }

    final override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val inflate: View = layoutInflater.inflate(2131624056, viewGroup, false)
        val context: Context? = this.getContext()
        if (context == null) {
            return inflate
        }
        this.installId = GpsUtils.getFormattedSerial()
        this.scrollView = inflate.findViewById<ScrollView?>(2131427391)
        val childFragmentManager: FragmentManager = this.getChildFragmentManager()
        val findFragmentById: Fragment? = childFragmentManager.findFragmentById(2131427394)
        if (findFragmentById != null) {
            val backStackRecord: FragmentTransaction = childFragmentManager.beginTransaction()
            backStackRecord.remove(findFragmentById)
            backStackRecord.commit()
        }
        val bundle2: Bundle = Bundle()
        bundle2.putString("PARAMS_URL", this.getString(2132017418))
        val webViewFragment: WebViewFragment = WebViewFragment()
        webViewFragment.setArguments(bundle2)
        webViewFragment.parentFragment = this
        val backStackRecord2: FragmentTransaction = childFragmentManager.beginTransaction()
        backStackRecord2.replace(2131427394, webViewFragment, null)
        backStackRecord2.commit()
        val intentFilter: IntentFilter = IntentFilter()
        intentFilter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service")
        LocalBroadcastManager.getInstance(context).registerReceiver(this.intentReceiver, intentFilter)
        this.planNameText = inflate.findViewById<TextView?>(2131427392)
        this.planNameText!!.setText(null)
        this.planPriceText = inflate.findViewById<TextView?>(2131427393)
        this.planPriceText!!.setText(null)
        this.planPeriodText = inflate.findViewById<TextView?>(2131427385)
        this.planPeriodText!!.setText(null)
        this.planStatusText = inflate.findViewById<TextView?>(2131427387)
        this.planStatusText!!.setText(null)
        this.planRenewText = inflate.findViewById<TextView?>(2131427388)
        this.planRenewText!!.setText(null)
        this.planExpiryText = inflate.findViewById<TextView?>(2131427386)
        this.planExpiryText!!.setText(null)
        val button: Button = inflate.findViewById<Button>(2131427389)!!
        this.subscribeButton = button
        button.setOnClickListener(this)
        if (this.billingClient.isConnected()) {
            this.subscribeButton?.setEnabled(true)
        }
        val button2: Button = inflate.findViewById<Button>(2131427390)!!
        this.restoreButton = button2
        button2.setOnClickListener(this)
        return inflate
    }

    final override fun onDestroy() {
        super.onDestroy()
        val billingManager: BillingManager = this.billingClient
        if (billingManager.isConnected()) {
            val client = billingManager.billingClient
            if (client != null) {
                billingManager.listener = billingManager.noOpListener
                client.endConnection()
                billingManager.billingClient = null
            }
        }
        val alertDialog: DialogInterface? = this.dialog
        if (alertDialog != null) {
            alertDialog.dismiss()
            this.dialog = null
        }
        val progressDialog: ProgressDialog? = this.progressDialog
        if (progressDialog != null) {
            progressDialog.dismiss()
            this.progressDialog = null
        }
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        val context: Context? = this.getContext()
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.intentReceiver)
        }
    }

    final override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        if (!TextUtils.isEmpty(this.activateEmail)) {
            bundle.putString("SAVED_ACTIVATE_EMAIL", this.activateEmail)
        }
        if (!TextUtils.isEmpty(this.activateOrderId)) {
            bundle.putString("SAVED_ACTIVATE_ORDERID", this.activateOrderId)
        }
        bundle.putBoolean("SAVED_RESTORING", this.restoring)
        bundle.putBoolean("SAVED_RESTORING_PHONE", this.restoringByPhone)
        if (!TextUtils.isEmpty(this.restoreEmail)) {
            bundle.putString("SAVED_RESTORE_EMAIL", this.restoreEmail)
        }
        if (!TextUtils.isEmpty(this.restoreOrderId)) {
            bundle.putString("SAVED_RESTORE_ORDERID", this.restoreOrderId)
        }
        if (!TextUtils.isEmpty(this.restorePhone)) {
            bundle.putString("SAVED_RESTORE_PHONE", this.restorePhone)
        }
    }

    final override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)
        val activity: FragmentActivity? = this.getActivity()
        if (activity == null) {
            return
        }
        if (bundle != null) {
            val stringListParcel: StringListParcel? = viewModel!!.cache.get("SAVED_PRODUCTSKUS") as StringListParcel?
            if (stringListParcel != null && this.billingClient.isConnected()) {
                handleProductSkus(stringListParcel)
            }
            this.activateEmail = bundle.getString("SAVED_ACTIVATE_EMAIL")
            this.activateOrderId = bundle.getString("SAVED_ACTIVATE_ORDERID")
            this.restoreEmail = bundle.getString("SAVED_RESTORE_EMAIL")
            this.restoreOrderId = bundle.getString("SAVED_RESTORE_ORDERID")
            this.restorePhone = bundle.getString("SAVED_RESTORE_PHONE")
            if (bundle.getBoolean("SAVED_RESTORING", false)) {
                if (bundle.getBoolean("SAVED_RESTORING_PHONE", false)) {
                    if (this.restorePhone == null) {
                        this.restorePhone = ""
                    }
                } else if (this.restoreEmail == null && this.restoreOrderId == null) {
                    this.restoreEmail = ""
                    this.restoreOrderId = ""
                }
            }
        }
        GpsUtils.setOrientationLock(activity, true)
        AccountJobIntentService.enqueueGetAccountFromFragment(activity)
    }

    fun handleProductSkus(stringListParcel: StringListParcel) {
        val activity: FragmentActivity? = this.getActivity()
        if (!GpsUtils.isActivityGone(activity)) {
            if (stringListParcel.version != 200) {
                Toast.makeText(activity, stringListParcel.title, Toast.LENGTH_SHORT).show()
                val progressDialog: ProgressDialog? = this.progressDialog
                if (progressDialog != null) {
                    progressDialog.dismiss()
                    this.progressDialog = null
                }
                return
            }
            viewModel!!.cache.put("SAVED_PRODUCTSKUS", stringListParcel)
            val unmodifiableList: List<*> = Collections.unmodifiableList(
                Arrays.asList(*stringListParcel.entries)
            )
            if (!unmodifiableList.isEmpty()) {
                val progressDialog2: ProgressDialog? = this.progressDialog
                if (progressDialog2 == null) {
                    GpsUtils.setOrientationLock(this.getActivity(), true)
                    this.progressDialog = ProgressDialog.show(
                        activity, this.getString(2132018216), true, DialogCancelListener(
                            this, 13
                        )
                    )
                } else {
                    progressDialog2.setMessage(this.getString(2132018216))
                }
                val billingManager: BillingManager = this.billingClient
                if (billingManager.isConnected()) {
                    if (billingManager.logAndCheckReady()) {
                        val productList: ArrayList<QueryProductDetailsParams.Product> = ArrayList<QueryProductDetailsParams.Product>(unmodifiableList.size)
                        val productBuilder: QueryProductDetailsParams.Product.Builder = QueryProductDetailsParams.Product.newBuilder()
                        for (productId in unmodifiableList) {
                            productBuilder.setProductId(productId as String)
                            val productType: String = if (1 != EnumOrdinals.ordinal(1)) "inapp" else "subs"
                            productBuilder.setProductType(productType)
                            productList.add(productBuilder.build())
                        }
                        val client = billingManager.billingClient
                        val queryBuilder: QueryProductDetailsParams.Builder = QueryProductDetailsParams.newBuilder()
                        queryBuilder.setProductList(productList)
                        val queryParams: QueryProductDetailsParams = queryBuilder.build()
                        client.queryProductDetailsAsync(queryParams, ResponseListener(billingManager, 0))
                        return
                    }
                    if (billingManager.isConnected()) {
                        val arrayList2: ArrayList<Any?> = ArrayList<Any?>(unmodifiableList)
                        val sku: String = if (1 != EnumOrdinals.ordinal(1)) "inapp" else "subs"
                        val client = billingManager.billingClient
                        val skuQuery: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
                        skuQuery.setType(sku)
                        skuQuery.setSkusList(arrayList2 as List<String>)
                        client.querySkuDetailsAsync(skuQuery.build(), ResponseListener(billingManager, 1))
                        return
                    }
                }
                val errorMessage: String? = getErrorMessage(
                    activity!!, BillingException(null, -1)
                )
                var errMessage: String? = errorMessage
                if (TextUtils.isEmpty(errorMessage)) {
                    errMessage = "The service was disconnected"
                }
                Toast.makeText(activity, errMessage, Toast.LENGTH_SHORT).show()
                val progressDialog3: ProgressDialog? = this.progressDialog
                if (progressDialog3 != null) {
                    progressDialog3.dismiss()
                    this.progressDialog = null
                }
            } else {
                Toast.makeText(
                    activity, activity!!.getString(2132017534), Toast.LENGTH_SHORT
                ).show()
                val progressDialog4: ProgressDialog? = this.progressDialog
                if (progressDialog4 != null) {
                    progressDialog4.dismiss()
                    this.progressDialog = null
                }
            }
        }
    }

    fun showRestoreDialog() {
        if (!this.restoring) {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                this.restoring = true
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                alertDialogBuilder.setTitle(2132018215)
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(1))
                alertDialogBuilder.setPositiveButton(2132018206, null)
                alertDialogBuilder.setNeutralButton(
                    2132018200,
                    AccountDialogClickListener(this, 0)
                )
                val cancelListener: DialogCancelListener = DialogCancelListener(this, 0)
                alertDialogBuilder.setOnCancelListener(cancelListener)
                val editPairDialog: EditPairDialog = EditPairDialog(alertDialogBuilder.create())
                editPairDialog.setShowListener(DialogShowListener3(this, editPairDialog, activity, 0))
                val firstEditText: TextView = editPairDialog.firstField
                firstEditText.setInputType(33)
                firstEditText.setHint(2132018198)
                firstEditText.setText(null)
                val email: String? = this.restoreEmail
                if (email != null) {
                    firstEditText.append(email)
                }
                firstEditText.addTextChangedListener(FieldTextWatcher(this, 0))
                val secondEditText: TextView = editPairDialog.secondField
                secondEditText.setInputType(145)
                secondEditText.setHint(2132018202)
                secondEditText.setText(null)
                val orderId: String? = this.restoreOrderId
                if (orderId != null) {
                    secondEditText.append(orderId)
                }
                secondEditText.addTextChangedListener(FieldTextWatcher(this, 1))
                editPairDialog.disableCancelOnTouchOutside()
                editPairDialog.show()
                this.dialog = editPairDialog
            }
        }
    }

    fun showRestoreByPhoneDialog() {
        if (!this.restoring && !this.restoringByPhone) {
            val activity: FragmentActivity? = this.getActivity()
            if (!GpsUtils.isActivityGone(activity)) {
                this.restoring = true
                this.restoringByPhone = true
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
                alertDialogBuilder.setTitle(2132018215)
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener(0))
                alertDialogBuilder.setPositiveButton(2132018206, null)
                alertDialogBuilder.setNeutralButton(
                    2132018201,
                    AccountDialogClickListener(this, 1)
                )
                val cancelListener: DialogCancelListener = DialogCancelListener(
                    this,
                    7
                )
                alertDialogBuilder.setOnCancelListener(cancelListener)
                val editPairDialog: EditPairDialog = EditPairDialog(alertDialogBuilder.create())
                editPairDialog.setShowListener(DialogShowListener5(this, editPairDialog, 0))
                val firstEditText: TextView = editPairDialog.firstField
                firstEditText.setInputType(3)
                firstEditText.setHint(2132018204)
                firstEditText.setText(null)
                val phone: String? = this.restorePhone
                if (phone != null) {
                    firstEditText.append(phone)
                }
                firstEditText.addTextChangedListener(FieldTextWatcher(this, 2))
                val secondEditText = editPairDialog.secondField
                secondEditText.setText(null)
                secondEditText.setVisibility(View.GONE)
                editPairDialog.disableCancelOnTouchOutside()
                editPairDialog.show()
                this.dialog = editPairDialog
            }
        }
    }

    companion object {
        @JvmStatic
        fun getErrorMessage(activity: FragmentActivity, ex: BillingException): String? {
            val responseCode: Int = ex.responseCode
            if (responseCode != -4) {
                when (responseCode) {
                    -1 -> {}
                    0 -> return activity.getString(2132017530)
                    1 -> return activity.getString(2132017531)
                    2 -> return activity.getString(2132017532)
                    3 -> return activity.getString(2132017533)
                    4 -> return activity.getString(2132017534)
                    5 -> return activity.getString(2132017535)
                    6 -> return activity.getString(2132017536)
                    7 -> return activity.getString(2132017537)
                    8 -> return activity.getString(2132017538)
                    else -> return ""
                }
            }
            return ex.message
        }
    }
}
