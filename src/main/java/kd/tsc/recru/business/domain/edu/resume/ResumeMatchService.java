/*
 * Persists and reads person-to-job match scores in recru_edu_resumematch, where each header
 * carries a total score and an evaldetail entry of per-dimension score and evidence rows.
 * Evaluation output arrives as a loosely typed map and buildResumeMatchDto turns it into a
 * ResumeMatchDto. save writes that DTO as a new record stamped with the current user and time.
 * getInfoByResumeIdAndJobId reads a stored record back into the same DTO shape, and the two
 * contrast builders line up per-dimension scores from such DTOs. The only state is the static
 * helper bound to that one entity, so the methods can be called in any order.
 */
package kd.tsc.recru.business.domain.edu.resume;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.BillBuildUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.edu.EvalDetailDto;
import kd.tsc.recru.common.dto.edu.ResumeMatchDto;
import kd.tsc.recru.common.vo.ResumeEvalVo;

public class ResumeMatchService {

	private static final Log LOG = LogFactory.getLog(ResumeMatchService.class);

	/**
	 * Shared by every method here: it creates the empty object that save fills, and it runs all
	 * saves and queries against recru_edu_resumematch.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_edu_resumematch");

	/**
	 * Null or empty arrays are skipped, so the helper is never called with nothing to write.
	 */
	public static void save(DynamicObject[] resumeMatchDy) {
		if (resumeMatchDy != null && resumeMatchDy.length > 0) {
			HELPER.save(resumeMatchDy);
		}
	}

	public static Long save(ResumeMatchDto dto) {
		// Without a resume id nothing is written and 0 is returned instead of a record id.
		if (dto == null || dto.getResumeId() == null) {
			return 0L;
		}
		DynamicObject resumeMatchDy = HELPER.generateEmptyDynamicObject();
		Long id = dto.getId();
		// Both null and 0 count as "no id" and get a fresh one; any other id from the DTO becomes
		// the key of the saved row.
		if (id == null || id == 0L) {
			id = ID.genLongId();
		}
		resumeMatchDy.set("id", id);
		// The number field is filled from the nanosecond clock rather than from any counter.
		resumeMatchDy.set("number", System.nanoTime());
		resumeMatchDy.set("name", dto.getName());
		resumeMatchDy.set("resume", dto.getResumeId());
		resumeMatchDy.set("job", dto.getJobId());
		resumeMatchDy.set("totalscore", dto.getTotalScore());
		// Every record saved here is written with status "C" and enable "1", whatever the DTO
		// holds.
		resumeMatchDy.set("status", "C");
		resumeMatchDy.set("creator", RequestContext.get().getCurrUserId());
		resumeMatchDy.set("createtime", new Date());
		resumeMatchDy.set("enable", "1");

		// 构建多行评估数据
		buildEvalDetailEntry(resumeMatchDy, dto.getEvalDetailDtoList());

		// Header and entry rows go out in this single call, so the entry must be built before it;
		// rows added afterwards would not be saved.
		HELPER.saveOne(resumeMatchDy);

		return id;
	}

	/**
	 * Adds one evaldetail row per EvalDetailDto through BillBuildUtils, copying dimension, score
	 * and evidence into that row.
	 */
	public static void buildEvalDetailEntry(DynamicObject resumeMatchDy, List<EvalDetailDto> evalDetailList) {
		BillBuildUtils.buildEntryEntity(HELPER, resumeMatchDy, "evaldetail", evalDetailList, (ed, dy) -> {
			dy.set("dimension", ed.getDimension());
			dy.set("score", ed.getScore());
			dy.set("evidence", ed.getEvidence());
		});
	}

	/**
	 * 构造candidate大模型评分数据
	 *
	 * @param jobId jobId
	 * @param resumeId resumeId
	 * @param resumeEvaluation 评估数据
	 * @return candidate大模型评分数据
	 */
	public static ResumeMatchDto buildResumeMatchDto(final Long jobId, final Long resumeId,
			final Map<String, Object> resumeEvaluation) {
		LOG.info("开始构造人岗匹配DTO, jobId: {}, resumeId: {}, resumeEvaluation: {}", jobId, resumeId,
				JSON.toJSONString(resumeEvaluation));
		final ResumeMatchDto resumeMatchDto = new ResumeMatchDto();
		// A null or empty evaluation gives a blank DTO without resume or job id, and passing that
		// DTO to save returns 0 without writing.
		if (resumeEvaluation == null || resumeEvaluation.isEmpty()) {
			return resumeMatchDto;
		}
		// String.valueOf on a null Long gives the text "null", which is not null, so the guard in
		// save would not stop it.
		resumeMatchDto.setResumeId(String.valueOf(resumeId));
		resumeMatchDto.setJobId(String.valueOf(jobId));
		// A missing overall_score key is stored as the text "null".
		resumeMatchDto.setTotalScore(String.valueOf(resumeEvaluation.get("overall_score")));
		// The cast checks only that the value is a List; its elements are assumed to be string
		// maps, and a non-List value throws ClassCastException.
		final List<Map<String, String>> dimensions = (List<Map<String, String>>)resumeEvaluation.get("dimensions");
		final List<EvalDetailDto> evalDetailDtoList = buiEvalDetailDtoList(dimensions);
		resumeMatchDto.setEvalDetailDtoList(evalDetailDtoList);

		LOG.info("构造人岗匹配DTO完成, resumeMatchDto: {}", JSON.toJSONString(resumeMatchDto));
		return resumeMatchDto;
	}

	/**
	 * Reads the keys dimension_name, score and evidence from each map in list order; null or empty
	 * input yields an empty, modifiable list.
	 */
	public static List<EvalDetailDto> buiEvalDetailDtoList(final List<Map<String, String>> dimensions) {
		final List<EvalDetailDto> evalDetailDtoList = new ArrayList<>(10);
		if (dimensions == null || dimensions.isEmpty()) {
			return evalDetailDtoList;
		}
		dimensions.forEach(dimension -> {
			final EvalDetailDto evalDetailDto = new EvalDetailDto();
			evalDetailDto.setDimension(dimension.get("dimension_name"));
			// The score passes through String.valueOf, so a missing score becomes the text "null".
			evalDetailDto.setScore(String.valueOf(dimension.get("score")));
			evalDetailDto.setEvidence(dimension.get("evidence"));
			evalDetailDtoList.add(evalDetailDto);
		});
		return evalDetailDtoList;
	}

	/**
	 * Converts stored evaldetail rows; unlike the map version, a null score becomes "0" rather
	 * than "null".
	 */
	public static List<EvalDetailDto> buiEvalDetailDtoList(final DynamicObjectCollection evalDetail) {
		final List<EvalDetailDto> evalDetailDtoList = new ArrayList<>(10);
		if (evalDetail == null || evalDetail.isEmpty()) {
			return evalDetailDtoList;
		}
		evalDetail.forEach(dimension -> {
			final EvalDetailDto evalDetailDto = new EvalDetailDto();
			evalDetailDto.setDimension(dimension.getString("dimension"));
			final BigDecimal score = dimension.getBigDecimal("score");
			// Trailing zeros are dropped and plain notation is kept, so 85.00 gives "85", 8.50
			// gives "8.5" and 100.00 gives "100", not "1E+2".
			evalDetailDto.setScore(score == null ? "0" : score.stripTrailingZeros().toPlainString());
			evalDetailDto.setEvidence(dimension.getString("evidence"));
			evalDetailDtoList.add(evalDetailDto);
		});
		return evalDetailDtoList;
	}

	/**
	 * 构建优化人才对比分数
	 * @param resumeMatchDto 优化前人岗分数
	 * @param optResumeMatchDto 优化后的人岗分数
	 * @return 对比信息
	 */
	public static List<ResumeEvalVo> buildContrastScoreForResumeOpt(ResumeMatchDto resumeMatchDto,
															   ResumeMatchDto optResumeMatchDto) {
		LOG.info("resumeMatchDto info is {}", JSON.toJSONString(resumeMatchDto));
		LOG.info("optResumeMatchDto info is {}", JSON.toJSONString(optResumeMatchDto));

		final List<ResumeEvalVo> evalContrastScoreList = new ArrayList<>(10);
		if (resumeMatchDto == null || optResumeMatchDto == null
				|| resumeMatchDto.getEvalDetailDtoList() == null || optResumeMatchDto.getEvalDetailDtoList() == null) {
			return evalContrastScoreList;
		}

		final List<EvalDetailDto> evalDetailDtoList = resumeMatchDto.getEvalDetailDtoList();
		final List<EvalDetailDto> optEvalDetailDtoList = optResumeMatchDto.getEvalDetailDtoList();

		// Maps each dimension to its pre-optimization score; when a dimension appears twice, the
		// later row overwrites the earlier one.
		final Map<String, String> evalScoreBeforeOpt = new HashMap<>(16);
		evalDetailDtoList.forEach(evalDetailDto ->
				evalScoreBeforeOpt.put(evalDetailDto.getDimension(), evalDetailDto.getScore()));

		// The output follows the optimized list's order. A dimension present only before
		// optimization is dropped: before {A:60, B:70} and after {A:80, C:75} give A 60→80 and C
		// ""→75.
		for (EvalDetailDto evalDetailDto : optEvalDetailDtoList) {
			ResumeEvalVo resumeEvalVo = new ResumeEvalVo();
			String dimension = evalDetailDto.getDimension();
			resumeEvalVo.setDimensionName(dimension);
			// An empty string marks a dimension that had no score before optimization.
			resumeEvalVo.setBefore(evalScoreBeforeOpt.getOrDefault(dimension, ""));
			resumeEvalVo.setScore(evalDetailDto.getScore());
			evalContrastScoreList.add(resumeEvalVo);
		}
		LOG.info("evalContrastScoreList info is {}", JSON.toJSONString(evalContrastScoreList));
		return evalContrastScoreList;
	}

	/**
	 * 构建优化人才对比分数，无优化时返回
	 * @param resumeMatchDto 优化前人岗分数
	 * @return 对比信息
	 */
	public static List<Map<String, String>> buildContrastScoreWhenNoOpt(ResumeMatchDto resumeMatchDto) {
		LOG.info("resumeMatchDto info is {}", JSON.toJSONString(resumeMatchDto));

		final List<Map<String, String>> evalContrastScoreList = new ArrayList<>(10);
		if (resumeMatchDto == null || resumeMatchDto.getEvalDetailDtoList() == null) {
			return evalContrastScoreList;
		}

		final List<EvalDetailDto> optEvalDetailDtoList = resumeMatchDto.getEvalDetailDtoList();
		for (EvalDetailDto evalDetailDto : optEvalDetailDtoList) {
			// Uses the same dimension_name, before and score shape as the contrast list, but the
			// current score goes under before and score is left empty.
			Map<String, String> evalContrastScore = new HashMap<>(4);
			String dimension = evalDetailDto.getDimension();
			evalContrastScore.put("dimension_name", dimension);
			evalContrastScore.put("before", evalDetailDto.getScore());
			evalContrastScore.put("score", "");
			evalContrastScoreList.add(evalContrastScore);
		}

		LOG.info("evalContrastScoreList info is {}", JSON.toJSONString(evalContrastScoreList));
		return evalContrastScoreList;
	}


	/**
	 * Matches on both job and resume. When no row matches, an empty DTO is returned rather than
	 * null; otherwise only the total score and detail rows are filled.
	 */
	public static ResumeMatchDto getInfoByResumeIdAndJobId(long resumeId, long jobId) {
		ResumeMatchDto resumeMatchDto = new ResumeMatchDto();
		QFilter qFilter = new QFilter("job", "=", jobId);
		qFilter.and("resume", "=", resumeId);
		DynamicObject resumeMatch = HELPER.queryOne(""
				+ "id, name, totalscore, "
				+ "evaldetail.dimension, evaldetail.score, evaldetail.evidence, ", new QFilter[] {qFilter});
		if (resumeMatch != null) {
			// A null totalscore becomes the text "null" through String.valueOf.
			resumeMatchDto.setTotalScore(String.valueOf(resumeMatch.get("totalscore")));
			DynamicObjectCollection evalDetail = resumeMatch.getDynamicObjectCollection("evaldetail");
			List<EvalDetailDto> evalDetailDtoList = buiEvalDetailDtoList(evalDetail);
			resumeMatchDto.setEvalDetailDtoList(evalDetailDtoList);
		}
		LOG.info("resumeMatchDto info is {}", JSON.toJSONString(resumeMatchDto));
		return resumeMatchDto;
	}

}
