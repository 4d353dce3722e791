/*
 * Reads candidate records from the recru_candidate entity. One method checks that the candidate's
 * stored access token matches the current request's global session id. Three others fetch
 * candidates by external resume id, primary key or number, and return the same contact and token
 * fields. Every call builds its own HRBaseServiceHelper, so the methods share no state and can be
 * called in any order.
 */
package kd.tsc.recru.business.domain.interview;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * 候选人信息
 *
 */
public class CandidateService {




    /**
     * 校验候选人是否已经登录
     */
    public boolean  checkCandidateLogin(long candidateId ){
        HRBaseServiceHelper candidateHelper = new HRBaseServiceHelper("recru_candidate");
        DynamicObject candidate = candidateHelper.queryOne("id,loginstatus,acctoken",candidateId);
        // A candidate id with no record counts as not logged in.
        if(candidate == null){
            return false;
        }
        String  sessionId =  RequestContext.get().getGlobalSessionId();
        String token = candidate.getString("acctoken");
        //sessionid不一致,前端提示:
        if(HRStringUtils.isNotBlank(token)){
            if(!token.equals(sessionId)){
                return false;
            }
        }
        return true;
    }

    /**
     * 获取候选人
     * @param stdResumeIds 外部简历Id
     * @return
     */
    public DynamicObject[] getCandidateByStandardResumeId(List<Long> stdResumeIds){
        HRBaseServiceHelper candidateHelper = new HRBaseServiceHelper("recru_candidate");
        QFilter filter = new QFilter("externalresumeid", "in", stdResumeIds);
        return candidateHelper.query("id,number,name,cellphone,email,password,externalresumeid,acctoken", new QFilter[] { filter });
    }


    /**
     * 获取候选人
     * @param pkIds 候选人主键Id
    * @return
     */
    public DynamicObject[] getCandidateByPkId(List<Long> pkIds){
        HRBaseServiceHelper candidateHelper = new HRBaseServiceHelper("recru_candidate");
        QFilter filter = new QFilter("id", "in", pkIds);
        return candidateHelper.query("id,number,name,cellphone,email,password,externalresumeid,acctoken", new QFilter[] { filter });
    }

    public DynamicObject[] getCandidateByNumber(List<String> numbers){
        HRBaseServiceHelper candidateHelper = new HRBaseServiceHelper("recru_candidate");
        QFilter filter = new QFilter("number", "in", numbers);
        // Rows come back sorted by createtime ascending, so when several records share a number
        // the oldest one comes first.
        return candidateHelper.query("id,number,name,cellphone,email,password,externalresumeid,acctoken,createtime", new QFilter[] { filter },"createtime asc" );
    }



}
