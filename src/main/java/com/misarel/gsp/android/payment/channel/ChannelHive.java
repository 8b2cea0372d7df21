/*
 * Keeps one process-wide registry that maps each ChannelId to the Channel object handling payments
 * for it. When the class is first initialized, the static block loads the class named by every
 * ChannelId, and each channel class calls registerChannel from its own static initializer. Only
 * channels whose classes load and register themselves end up in the map, so findChannel returns
 * null for the rest.
 */
package com.misarel.gsp.android.payment.channel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ChannelHive {

    private static String TAG_LOG = ChannelHive.class.getName();

    /**
     * Filled by registerChannel and read by findChannel and getNewChannels; registering the same
     * ChannelId twice replaces the earlier Channel.
     */
    protected Map<ChannelId, Channel> newChannels;

    /**
     * Must stay declared above the static block: static initializers run in text order, and the
     * channel classes loaded there call registerChannel, which reads singleton while ChannelHive
     * is still initializing.
     */
    private static final ChannelHive singleton = new ChannelHive();

    /**
     * Each constant pairs a key string with the fully qualified name of the class loaded for it at
     * startup.
     */
    public enum ChannelId {
        /**
         * 腾讯支付
         */
        TENCENT("CHANNEL_KEY_TENCENT", "com.misarel.gsp.android.payment.channel.tencent.ChannelTencent"),

        /**
         * 谷歌IAB
         */
        GOOGLEIAB(
                "CHANNEL_KEY_GOOGLEIAB",
                "com.misarel.gsp.android.payment.channel.googleiab.ChannelGoogleIabNew"),

        WEBVIEW("CHANNEL_KEY_WEBVIEW",
                "com.misarel.gsp.android.payment.channel.webview.ChannelWebview"),

        PAYCENTER("CHANNEL_KEY_PAYCENTER",
                "com.misarel.gsp.android.payment.channel.webview.ChannelPaymentWeb"),

        GASH("CHANNEL_KEY_GASH",
                "com.misarel.gsp.android.payment.channel.webview.ChannelGash"),

        MYCARD("CHANNEL_KEY_MYCARD",
                "com.misarel.gsp.android.payment.channel.webview.ChannelMycard"),

        MO9("CHANNEL_KEY_MO9", "com.misarel.gsp.android.payment.channel.mo9.ChannelMo9"),

        MI("CHANNEL_KEY_MI", "com.misarel.gsp.android.payment.channel.mi.ChannelMi"),

        UC("CHANNEL_KEY_UC", "com.misarel.gsp.android.payment.channel.uc.ChannelUc"),

        ND("CHANNEL_KEY_ND", "com.misarel.gsp.android.payment.channel.nd.ChannelNd"),

        ALIPAY("CHANNEL_KEY_ALIPAY",
                "com.misarel.gsp.android.payment.channel.alipay.ChannelAlipay"),

        QIHOO360("CHANNEL_KEY_QIHOO360",
                "com.misarel.gsp.android.payment.channel.qihoo360.Channel360"),

        /**
         * downjoy
         */
        DOWNJOY("CHANNEL_KEY_DOWNJOY",
                "com.misarel.gsp.android.payment.channel.downjoy.ChannelDownjoy"),

        /**
         * 多酷
         */
        DUOKU("CHANNEL_KEY_DUOKU",
                "com.misarel.gsp.android.payment.channel.duoku.ChannelDuoku"),

        WANDOUJIA("CHANNEL_KEY_WANDOUJIA",
                "com.misarel.gsp.android.payment.channel.wandoujia.ChannelWdj"),

        NEARME("CHANNEL_KEY_NEARME",
                "com.misarel.gsp.android.payment.channel.nearme.ChannelNearme");

        private final String id;
        private final String className;

        ChannelId(String id, String className) {
            this.id = id;
            this.className = className;
        }

        public String getId() {
            return this.id;
        }

        public String getClassName() {
            return this.className;
        }
    }

    static {
        final ChannelId[] channels = ChannelId.values();

        for (int i = 0; i < channels.length; i++) {
            final ChannelId channelId = channels[i];
            // A failed load is logged and skipped, so one absent channel class does not stop the
            // remaining channels from loading.
            loadChannelObject(channelId);
        }
    }

    protected ChannelHive() {
        this.newChannels = new HashMap<ChannelId, Channel>();
    }

    public static Channel findChannel(ChannelId channelId) {
        return singleton.newChannels.get(channelId);
    }

    public static void registerChannel(ChannelId channelId, Channel channel) {
        // These checks only print a message; the put below still runs, and HashMap accepts a null
        // key or value.
        if(singleton == null) { System.out.println("====== singleton is null"); }
        if(singleton.newChannels == null) { System.out.println("====== singleton.newchannels is null"); }
        if(channelId == null) { System.out.println("====== channelId is null"); }
        if(channel == null) { System.out.println("====== channel is null"); }
        singleton.newChannels.put(channelId, channel);
    }

    public static Map<ChannelId, Channel> getNewChannels() {
        // Returns the live registry map, not a copy, so changes made through it change what
        // findChannel sees.
        return singleton.newChannels;
    }

    /**
     * 加载支付渠道
     * @param channelId 支付渠道名称
     */
    private static void loadChannelObject(ChannelId channelId) {
        try {
            String className = channelId.getClassName();
            // Class.forName initializes the class, which runs its static block so it can register
            // itself; a ClassNotFoundException for an absent class falls to the Exception branch
            // and is only logged.
            Class.forName(className);

        } catch (RuntimeException e) {
            Log.e(TAG_LOG, "加载支付渠道时出现RuntimeException异常:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG_LOG, "加载支付渠道时出现Exception异常:" + e.getMessage());
        }
    }

}
