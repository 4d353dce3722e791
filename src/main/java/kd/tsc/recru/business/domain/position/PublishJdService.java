/*
 * Sends AI positions to the tsirm advert service and turns raw recruit-count values into integers.
 * One shared instance from getInstance carries the two remote calls. publishJd runs the call in
 * its own new transaction and returns the advert id, or 0. closePositionAndAdvert hands the close
 * call to a background thread. The static getRecruitNum is also used by PositionService.save.
 */
package kd.tsc.recru.business.domain.position;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;

public class PublishJdService {

    private static final Log LOG = LogFactory.getLog(PublishJdService.class);

    private static final PublishJdService PUBLISH_JD_SERVICE = new PublishJdService();

    private PublishJdService() {
    }

    public static PublishJdService getInstance() {
        return PUBLISH_JD_SERVICE;
    }

    /**
     * Returns 0 when the position is null, when the remote call throws, or when it returns null.
     * Otherwise returns the result parsed as a long.
     */
    public Long publishJd(DynamicObject aiPosition) {
        LOG.info("publishJd by aiPosition ", null == aiPosition ? "null" : aiPosition.getString("name"));
        if (null == aiPosition) {
            return 0L;
        }
        String name = aiPosition.getLocaleString("name") == null ? null : aiPosition.getLocaleString("name")
                        .getLocaleValue();
        int recruitNum = aiPosition.getInt("recruitnum");
        String posrespon = aiPosition.getString("posrespon");
        String anoposRequirement = aiPosition.getString("anoposRequirement");
        Object result = null;
        // TX.requiresNew opens its own transaction. It is committed after a successful call,
        // marked for rollback when the call throws, and closed in every case by finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            result = HRMServiceHelper.invokeBizService("tsc", "tsirm",
                            "IAdvertPublishService", "publishJd", name, recruitNum, posrespon, anoposRequirement);
            txHandle.commit();
        } catch (Exception e) {
            LOG.warn("publishJd error by IAdvertPublishService publishJd ", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        if (null == result) {
            return 0L;
        }
        return Long.parseLong(result.toString());
    }

    public void closePositionAndAdvert(Long positionId) {
        LOG.info("closePositionAndAdvert by aiPositionId ", positionId);
        // 后台线程处理
        ThreadPools.executeOnce("closePositionAndAdvert", () -> {
            HRMServiceHelper.invokeBizService("tsc", "tsirm",
                    "IAdvertPublishService", "closeAdvert", positionId);
        });
    }

    /**
     * Returns the first signed integer found in the value's text: "5-10" gives 5 and "-2" gives
     * -2. Null input or text without digits gives -1. Digits beyond the int range make
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getRecruitNum(Object recruitNumObj) {
        if (null == recruitNumObj) {
            return -1;
        }
        String regex = "-?\\d+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(recruitNumObj.toString());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group());
        }
        return -1;
    }

}
