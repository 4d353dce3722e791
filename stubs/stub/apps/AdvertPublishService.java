package stub.apps;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import stub.Events;

/**
 * Stand-in for the platform's tsc/tsirm IAdvertPublishService (the recruiting app's job adverts).
 * publishJd(name, recruitNum, responsibility, requirement) keeps a new published advert and answers its
 * id (a blank name throws); closeAdvert(id) closes a kept advert and answers whether it was open. Each
 * published or closed advert is printed with stub.Events ("advert.published", "advert.closed").
 */
public final class AdvertPublishService {
    private static final Map<Long, Map<String, Object>> ADVERTS = new LinkedHashMap<Long, Map<String, Object>>();

    private AdvertPublishService() {
    }

    static synchronized void clear() {
        ADVERTS.clear();
    }

    public static Long publishJd(String name, int recruitNum, String responsibility, String requirement) {
        if (name == null || name.trim().isEmpty()) {
            throw new KDBizException("An advert needs a position name.");
        }
        Map<String, Object> advert = new LinkedHashMap<String, Object>();
        long id = ID.genLongId();
        advert.put("id", id);
        advert.put("name", name);
        advert.put("recruitNum", recruitNum);
        advert.put("responsibility", responsibility);
        advert.put("requirement", requirement);
        advert.put("status", "published");
        RequestContext rc = RequestContext.get();
        advert.put("publisher", rc == null ? 0L : rc.getCurrUserId());
        advert.put("publishTime", new Date());
        synchronized (AdvertPublishService.class) {
            ADVERTS.put(id, advert);
        }
        Events.emit("advert.published", advert);
        return id;
    }

    public static Boolean closeAdvert(Long advertId) {
        Map<String, Object> advert;
        synchronized (AdvertPublishService.class) {
            advert = advertId == null ? null : ADVERTS.get(advertId);
            if (advert == null || "closed".equals(advert.get("status"))) {
                advert = null;
            } else {
                advert.put("status", "closed");
                advert.put("closeTime", new Date());
            }
        }
        if (advert == null) {
            System.err.println("[tsirm] closeAdvert: no open advert " + advertId);
            return Boolean.FALSE;
        }
        Events.emit("advert.closed", advert);
        return Boolean.TRUE;
    }
}
