package cordova.plugin.live.person.messaging;

import android.content.BroadcastReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.evdedex.api.EvdeDexCallbackImpl;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.BadArgumentException;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.LPConversationHistoryMaxDaysDateType;
import com.evdedex.infra.MonitoringInitParams;
import com.evdedex.infra.PushType;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.model.LPWelcomeMessage;
import com.evdedex.infra.model.MessageOption;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.monitoring.model.EngagementDetails;
import com.evdedex.monitoring.model.LPMonitoringIdentity;
import com.evdedex.monitoring.sdk.MonitoringParams;
import com.evdedex.monitoring.sdk.api.EvdedexMonitoring;
import com.evdedex.monitoring.sdk.callbacks.EngagementCallback;
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType;
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvdeDexMessagingPlugin extends CordovaPlugin {

  private static final String TAG = "EvdeDexMessagingPlugin";
  private static final String INIT = "lpInit";
  private static final String LOGOUT = "lpLogout";
  private static final String START_CONVERSATION = "lpShowConversation";
  private static final String HIDE_CONVERSATION = "lpHideConversation";
  private static final String RECONNECT = "lpReconnect";
  private static final String UNREAD_MESSAGES_COUNT = "lpGetUnreadMessagesCount";
  private static final String CLEAR_HISTORY = "lpClearHistory";

  private CallbackContext _callbackContext;
  private BroadcastReceiver mEvdeDexReceiver;

  private CampaignInfo currentUNAUTHCampaignInfo = null;
  private CampaignInfo currentAUTHCampaignInfo = null;

  private String LP_APP_PACKAGE_NAME;

  private JSONObject argsObject;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  private CallbackContext getCallbackContext() {
    return _callbackContext;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    try {
      // Check the arguments.
      _callbackContext = callbackContext;

      LP_APP_PACKAGE_NAME = this.cordova.getActivity().getPackageName();
      argsObject = null;

      String brandName = this.GetArgValue("brandName", args);
      String accountId = GetArgValue("accountId", args);
      String appInstallId = GetArgValue("appInstalationId", args);
      String fcmToken = GetArgValue("fcmToken", args);
      String jwtIssuer = GetArgValue("jwtIssuer", args);
      String histMaxDays = GetArgValue("maxHistDays", args);
      String entryPoints = GetArgValue("entryPoints", args);
      String openIdAccessCode = GetArgValue("openIdCode", args);
      String subjectId = GetArgValue("subjectId", args);
      String welcomeMessageText = GetArgValue("welcomeMessage", args);
      String welcomeButton = GetArgValue("welcomeButton", args);

      Log.d(TAG, "@@@@ cordova.plugin.execute.starting.action :: " + action);
      Log.d(TAG, "@@@ brandName :: " + brandName);
      Log.d(TAG, "@@@ accountId :: " + accountId);
      Log.d(TAG, "@@@ appInstallId :: " + appInstallId);
      Log.d(TAG, "@@@ fcmToken :: " + fcmToken);
      Log.d(TAG, "@@@ jwtIssuer :: " + jwtIssuer);
      Log.d(TAG, "@@@ histMaxDays :: " + histMaxDays);
      Log.d(TAG, "@@@ entryPoints :: " + entryPoints);
      Log.d(TAG, "@@@ openIdAccessCode :: " + (openIdAccessCode.isEmpty() ? "" : "<hidden>"));
      Log.d(TAG, "@@@ subjectId :: " + subjectId);
      Log.d(TAG, "@@@ welcomeMessageText :: " + welcomeMessageText);
      Log.d(TAG, "@@@ welcomeButton :: " + welcomeButton);

      // accountId and appInstallId are required for every action
      if (accountId.isEmpty() || appInstallId.isEmpty()) {
        Log.d(TAG, "@@@ INVALID EvdeDex PARAMS !!!");
        String error = "\"error\": \"@@@ Invalid arguments to start EvdeDexPlugin :: " +
                "accountId and appInstallId are required\"";
        sendNotification(action, error, PluginResult.Status.ERROR);
        return false;
      }

      switch (action) {
        case INIT:
          cordova.getActivity().runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {

                      final MonitoringInitParams monitoringInitParams = new MonitoringInitParams(appInstallId);

                      Log.d(TAG, "@@@@@ Going to initialize with token :: " + fcmToken);

                      EvdeDex.initialize(
                              cordova.getActivity(),
                              new InitEvdeDexProperties(accountId, LP_APP_PACKAGE_NAME, monitoringInitParams, new InitEvdeDexCallBack() {
                                @Override
                                public void onInitSucceed() {
                                  if (!fcmToken.isEmpty())
                                    EvdeDexMessagingPlugin.this.registerLPPusher(accountId, fcmToken, new LPAuthenticationParams(), action);

                                  EvdeDexMessagingPlugin.this.setEvdeDexCallBackImpl();

                                  String response = String.format("\"MessagingSDKVersion\": \"%s\", \"registerPushNotification\": \"%s\"", EvdeDex.getSDKVersion(), (!fcmToken.isEmpty() ? "true" : "false"));
                                  EvdeDexMessagingPlugin.this.sendNotification(action, response, PluginResult.Status.OK);
                                }

                                @Override
                                public void onInitFailed(Exception e) {
                                  EvdeDexMessagingPlugin.this.setEvdeDexCallBackImpl();

                                  EvdeDexMessagingPlugin.this.evdeDexMethodFailed(action, e);
                                }
                              })
                      );
                    }
                  }
          );

          return true; // if we reached this step, we successfully initiated

        case START_CONVERSATION:
          cordova.getActivity().runOnUiThread(

                  new Runnable() {
                    @Override
                    public void run() {
                      LPAuthenticationParams lpAuthenticationParams = new LPAuthenticationParams(
                              openIdAccessCode.isEmpty()
                                      ? LPAuthenticationType.UN_AUTH
                                      : LPAuthenticationType.AUTH
                      );

                      CampaignInfo campaignInfo;

                      if (openIdAccessCode.isEmpty()) {
                        Log.d(TAG, "@@@ Creating UN_AUTH chat");
                        campaignInfo = currentUNAUTHCampaignInfo;
                      }
                      else {
                        Log.d(TAG, "@@@ Creating AUTH chat, using OpenIdAccessCode :: <hidden>");
                        lpAuthenticationParams.setAuthKey(openIdAccessCode);
                        lpAuthenticationParams.setPerformStepUp(true);
                        campaignInfo = currentAUTHCampaignInfo;
                      }

                      // in case we already have a campaign, let's use it to open the conversation
                      if (campaignInfo != null) {
                        Log.d(TAG, "@@@ Campaign already loaded. Using :: " + campaignInfo);
                        EvdeDex.showConversation(
                                cordova.getActivity(),
                                lpAuthenticationParams,
                                getConversationViewParams(campaignInfo, histMaxDays, welcomeMessageText, welcomeButton)
                        );

                        if (!fcmToken.isEmpty())
                          registerLPPusher(accountId, fcmToken, lpAuthenticationParams, action);

                        sendNotification(action, "", PluginResult.Status.OK);
                      }
                      else {
                        LOG.d(TAG, "@@@ Trying to load campaign with getEngagement. entryPoint :: " + entryPoints);
                        JSONArray entryPointsJsonArray = EvdeDexMessagingPlugin.this.getJSONArray("[" + entryPoints + "]");
                        MonitoringParams monitoringParams = new MonitoringParams(null, entryPointsJsonArray, null);
                        LPMonitoringIdentity lpMonitoringIdentity = new LPMonitoringIdentity(
                                subjectId, openIdAccessCode.isEmpty() ? null : jwtIssuer
                        );

                        Log.d(TAG, "@@@ Calling EvdedexMonitoring.getEngagement");

                        EvdedexMonitoring.getEngagement(cordova.getActivity(), Arrays.asList(lpMonitoringIdentity), monitoringParams, new EngagementCallback() {
                          @Override
                          public void onSuccess(LPEngagementResponse lpEngagementResponse) {
                            Log.d(TAG, "@@@ Calling EvdedexMonitoring.getEngagement.onSuccess");

                            Log.d(TAG, "@@@ getEngagement.onSuccess.Result.lpEngagementResponse :: " + EvdeDexMessagingPlugin.this.toJSON(lpEngagementResponse));

                            List<EngagementDetails> engagementList = lpEngagementResponse.getEngagementDetailsList();

                            Log.d(TAG, "@@@ getEngagement.onSuccess.Result.engagementList :: " + EvdeDexMessagingPlugin.this.toJSON(engagementList));

                            if (engagementList != null && !engagementList.isEmpty()) {
                              EngagementDetails engagement = engagementList.get(0);

                              try {
                                CampaignInfo campaignInfo = new CampaignInfo(
                                        Long.valueOf(engagement.getCampaignId()),
                                        Long.valueOf(engagement.getEngagementId()),
                                        engagement.getContextId(),
                                        engagement.getConnectorId(),
                                        lpEngagementResponse.getSessionId(),
                                        lpEngagementResponse.getVisitorId()
                                );
                                Log.d(TAG, "@@@ CampaignInfoLoaded :: " + campaignInfo);

                                if (openIdAccessCode.isEmpty()) {
                                  currentUNAUTHCampaignInfo = campaignInfo;
                                } else {
                                  currentAUTHCampaignInfo = campaignInfo;
                                }

                                // Open Conversation UI
                                EvdeDex.showConversation(
                                        cordova.getActivity(),
                                        lpAuthenticationParams,
                                        getConversationViewParams(campaignInfo, histMaxDays, welcomeMessageText, welcomeButton)
                                );

                                if (!fcmToken.isEmpty())
                                  registerLPPusher(accountId, fcmToken, lpAuthenticationParams, action);

                                sendNotification(action, "", PluginResult.Status.OK);
                              } catch (BadArgumentException e) {
                                evdeDexMethodFailed(action + "+getEngagement+NewCampaignInfo", e);
                              }
                            }
                            else {
                              String error = "\"error\": \"@@@ No engagement found for the entryPoint\"";
                              sendNotification(action, error, PluginResult.Status.ERROR);
                            }
                          }

                          @Override
                          public void onError(MonitoringErrorType monitoringErrorType, Exception e) {
                            Log.d(TAG, "@@@ getEngagement.onError :: " + e);

                            evdeDexMethodFailed(action + "+getEngagement", e);
                          }
                        });
                      }
                    }
                  }
          );

          return true; // if we reached this step, we successfully initiated

        case HIDE_CONVERSATION:
          HideConversation();
          return true; // if we reached this step, we successfully hide

        case RECONNECT:
          EvdeDex.reconnect(new LPAuthenticationParams().setAuthKey(openIdAccessCode));

          sendNotification(action, "", PluginResult.Status.OK);
          return true;

        case UNREAD_MESSAGES_COUNT:
          LPAuthenticationParams lpAuthenticationParams = new LPAuthenticationParams(
                  openIdAccessCode.isEmpty()
                          ? LPAuthenticationType.UN_AUTH
                          : LPAuthenticationType.AUTH
          );

          EvdeDex.getUnreadMessagesCount(LP_APP_PACKAGE_NAME, lpAuthenticationParams, new ICallback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer unreadMessagesNumber) {
              String response = "\"unreadMessages\": \"" + String.valueOf(unreadMessagesNumber) + "\"";
              sendNotification(action, response, PluginResult.Status.OK);
            }

            @Override
            public void onError(Exception e) {
              evdeDexMethodFailed(action, e);
              Log.e(TAG, "@@@ Failed to get unread messages count: " + e.toString());
            }
          });

          return true;

        case CLEAR_HISTORY:
          PluginResult.Status status = EvdeDex.clearHistory() ? PluginResult.Status.OK : PluginResult.Status.ERROR;
          sendNotification(action, "", status);
          return true;

        default:
          callbackContext.error("EvdeDex." + action + " is not a supported function.");
          return false;
      }
    } catch (Exception ex) {
      Log.d(TAG, "@@@ cordova.plugin.execute.Error :: " + ex);
      evdeDexMethodFailed(action, ex);
    }

    return true;
  }

  private void registerLPPusher(String accountId, String fcmToken, LPAuthenticationParams lpAuthenticationParams, String methodName) {
    Log.d(TAG, "@@@@@ Going to registerLPPusher with token :: " + fcmToken + ", LP_APP_PACKAGE_NAME :: " + LP_APP_PACKAGE_NAME);
    // registerLPPusher
    EvdeDex.registerLPPusher(
            accountId,
            LP_APP_PACKAGE_NAME,
            fcmToken,
            PushType.FCM,
            lpAuthenticationParams,
            new ICallback<Void, Exception>() {
              @Override
              public void onSuccess(Void aVoid) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // Nothing to do on success
                  }
                });
              }

              @Override
              public void onError(Exception e) {
                evdeDexMethodFailed(methodName, e);
              }
            }
    );
  }

  /**
   * getConversationViewParams
   *
   * @return conversation view params
   */
  private ConversationViewParams getConversationViewParams(CampaignInfo campaignInfo, String histMaxDays, String welcomeMessageText, String welcomeButton) {
    ConversationViewParams conversationViewParams = new ConversationViewParams();
    conversationViewParams.setCampaignInfo(campaignInfo);
    if (!histMaxDays.isEmpty()) {
      conversationViewParams.setHistoryConversationsMaxDays(Integer.parseInt(histMaxDays))
              .setHistoryConversationMaxDaysType(
                      LPConversationHistoryMaxDaysDateType.startConversationDate
              );
    }

    // Welcome message with a single quick-reply option
    LPWelcomeMessage lpWelcomeMessage = new LPWelcomeMessage(welcomeMessageText);
    List<MessageOption> messageOptions = new ArrayList<>();
    messageOptions.add(new MessageOption(welcomeButton, welcomeButton));
    try {
      lpWelcomeMessage.setMessageOptions(messageOptions);
    } catch (Exception e) {
      e.printStackTrace();
    }
    lpWelcomeMessage.setNumberOfItemsPerRow(5);
    lpWelcomeMessage.setMessageFrequency(LPWelcomeMessage.MessageFrequency.EVERY_CONVERSATION);

    conversationViewParams.setLpWelcomeMessage(lpWelcomeMessage);

    return conversationViewParams;
  }

  /**
   * hide EvdeDex conversation UI
   */
  private void HideConversation() {
    cordova.getActivity().runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                EvdeDex.hideConversation(cordova.getActivity());
                sendNotification("lpHideConversation", "", PluginResult.Status.OK);
              }
            }
    );
  }

  /**
   * Called when a EvdeDex method failed
   *
   * @param eventName the event to report the failure for
   * @param e the failure
   */
  private void evdeDexMethodFailed(String eventName, final Exception e) {
    cordova.getActivity().runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                String response = String.format("\"exception\": %s", JSONObject.quote(e.toString().replace("\"", "")));
                sendNotification(eventName, response, PluginResult.Status.ERROR);
              }
            }
    );
  }

  /**
   * Sends an event with a message.
   *
   * @param eventName The event name.
   * @param extraArgs Extra JSON members to append to the event, may be empty.
   * @param status The plugin result status.
   */
  private void sendNotification(String eventName, String extraArgs, PluginResult.Status status) {
    JSONObject response;
    try {
      response = new JSONObject(
              String.format("{\"event\": \"%s\"%s}", eventName, extraArgs.isEmpty() ? "" : ", " + extraArgs)
      );
    } catch (JSONException ex) {
      Log.d("@@@ sendNotification.Error", ex.toString());
      response = new JSONObject();
    }
    PluginResult result = new PluginResult(status, response);
    result.setKeepCallback(true);
    this.getCallbackContext().sendPluginResult(result);
  }

  /**
   * Registers the EvdeDex SDK callbacks and forwards them as plugin events.
   */
  private void setEvdeDexCallBackImpl() {
    EvdeDex.setCallback(new EvdeDexCallbackImpl() {
      @Override
      public void onConnectionChanged(final boolean isConnected) {

        if (isConnected) {
          String response = String.format("\"isConnected\": \"%s\"", String.valueOf(isConnected));
          sendNotification("onConversationWindowActive", response, PluginResult.Status.OK);
        }
      }

      @Override
      public void onAgentTyping(final boolean agentIsTyping) {
        String response = String.format("\"agentIsTyping\": \"%s\"", String.valueOf(agentIsTyping));
        sendNotification("onConversationWindowActive", response, PluginResult.Status.OK);
      }

      @Override
      public void onAgentDetailsChanged(final AgentData agentData) {
        String response = String.format("\"agentDetails\": %s", JSONObject.quote(String.valueOf(agentData)));
        sendNotification("onConversationWindowActive", response, PluginResult.Status.OK);
      }

      @Override
      public void onConversationResolved(LPConversationData convData) {
        String response = String.format("\"convData\": %s", JSONObject.quote(String.valueOf(convData)));
        sendNotification("onConversationResolved", response, PluginResult.Status.OK);
      }

      @Override
      public void onTokenExpired() {
        sendNotification("onTokenExpired", "", PluginResult.Status.OK);
      }


      @Override
      public void onConversationStarted(LPConversationData convData) {
        String response = String.format("\"convData\": %s", JSONObject.quote(String.valueOf(convData)));
        sendNotification("onConversationStarted", response, PluginResult.Status.OK);
      }

      @Override
      public void onCsatSkipped() {
        sendNotification("onCsatWindowClosed", "", PluginResult.Status.OK);
      }

      @Override
      public void onCsatDismissed() {
        sendNotification("onCsatWindowClosed", "", PluginResult.Status.OK);
      }

      @Override
      public void onCsatSubmitted(String conversationId, int starRating) {
        String response = String.format("\"conversationId\": %s, \"starRating\": \"%s\"", JSONObject.quote(String.valueOf(conversationId)), starRating);
        sendNotification("onCsatWindowClosed", response, PluginResult.Status.OK);
      }

      @Override
      public void onConversationFragmentClosed() {
        sendNotification("onConversationWindowClosed", "", PluginResult.Status.OK);
      }

      @Override
      public void onError(TaskType taskType, String errorMessage) {
        String response = String.format("\"type\": \"%s\", \"message\": %s", taskType, JSONObject.quote(String.valueOf(errorMessage)));
        sendNotification("onError", response, PluginResult.Status.ERROR);
      }
    });
  }

  //region : Utils

  private String GetArgValue(String key, JSONArray args) {
    try {
      if (argsObject == null)
        argsObject = args.getJSONObject(0);

      if (argsObject.optString(key) != null)
        return argsObject.getString(key);
    } catch (JSONException e) {
      Log.e(TAG, "@@@ Error.GetArgValue :: " + key + " :: " + e);
    }
    return "";
  }

  private String toJSON(Object obj) {
    return new Gson().toJson(obj);
  }

  private JSONArray getJSONArray(String json) {
    JSONArray jsonArray;
    try {
      jsonArray = new JSONArray(json);
    } catch (JSONException e) {
      jsonArray = null;
      Log.e(TAG, "@@@ Error.getJSONArray :: " + json + " :: " + e);
    }
    return jsonArray;
  }

  //endregion : Utils
}
