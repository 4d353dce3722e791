/*
 * Checks the team application through scripted runs of named requests and, in
 * teamValidationAndRollback, through single calls made with call after Runner.prepare has loaded a
 * script. Outputs are read by index from the list RequestRun returns. Failures show up as an error
 * string that begins with the exception name. names pulls one field from each row, in order, so
 * lists of names or ids can be compared as JSON text.
 */
package kd.tsc.recru.business.application.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

class TeamJobsTest {
    /**
     * Prefix of the application class; appending a method name gives a call target for
     * Runner.callLine.
     */
    private static final String APP = "kd.tsc.recru.business.application.team.TeamApp.";

    /**
     * Returns the result list of one output; for a call that failed it returns null.
     */
    private static JSONArray rows(List<JSONObject> out, int i) {
        return out.get(i).getJSONArray("result");
    }

    /**
     * Parses args as a JSON array, runs one call and returns its output, which holds either result
     * or error.
     */
    private static JSONObject call(String target, String args) {
        return JSON.parseObject(Runner.callLine(target, JSON.parseArray(args)));
    }

    @Test
    void composeTeamCreatesAndRebuildsTeams() {
        List<JSONObject> out = RequestRun.run("team-compose");
        // The first compose creates a team with a generated id; the second rebuilds the existing
        // team 6001.
        String newId = out.get(0).getJSONObject("result").getString("id");
        assertEquals("6001", out.get(1).getJSONObject("result").getString("id"));
        JSONObject created = rows(out, 2).getJSONObject(1);
        assertEquals(newId, created.getString("id"));
        assertEquals("A", created.getString("team_status"));
        assertEquals(3, created.getIntValue("min_size"));
        assertEquals("新目标", rows(out, 2).getJSONObject(0).getString("target"));
        // old role and member of 6001 replaced; a member whose role was not added keeps no role
        assertEquals("[\"技术负责人\",\"测试\",\"产品经理\"]", JSON.toJSONString(names(rows(out, 3), "name")));
        JSONArray members = rows(out, 4);
        assertEquals(5, members.size());
        assertEquals("测试", members.getJSONObject(2).getString("team_role.name"));
        assertNull(members.getJSONObject(3).getString("team_role.name"));
        assertEquals("旧团队", members.getJSONObject(4).getString("team.name"));
    }

    @Test
    void manageTeams() {
        List<JSONObject> out = RequestRun.run("team-manage");
        assertTrue(out.get(0).getJSONObject("result").containsKey("id"));
        // Adding a team that matches a team being formed fails with this business exception.
        assertEquals("KDBizException: 当前团队与组建中的团队信息相同，请修改团队名称或团队目标。", out.get(1).getString("error"));
        assertEquals("KDBizException: 请检查必填字段。", out.get(2).getString("error"));
        assertEquals("6001", out.get(3).getJSONObject("result").getString("id"));
        JSONObject own = out.get(5).getJSONObject("result");
        assertEquals("C", own.getString("team_status"));
        assertEquals("Q4招满", own.getString("target"));
        assertEquals(9, own.getIntValue("max_size"));
        // This call returns no result at all.
        assertNull(out.get(6).get("result"));
        // This query lists 6001 and then the team added by the first call.
        assertEquals("[6001," + out.get(0).getJSONObject("result").getString("id") + "]",
                JSON.toJSONString(names(rows(out, 8), "id")));
        // Both later queries find no rows.
        assertTrue(rows(out, 9).isEmpty() && rows(out, 10).isEmpty());
    }

    @Test
    void manageRolesAndMembers() {
        List<JSONObject> out = RequestRun.run("team-roles");
        JSONObject added = out.get(0).getJSONArray("result").getJSONObject(0);
        // The add result maps each new role name to its id, in the order the roles were added.
        assertEquals("[\"测试\",\"运维\"]", JSON.toJSONString(added.keySet()));
        assertEquals("KDBizException: 角色信息修改失败，角色不存在。", out.get(5).getString("error"));
        assertEquals("[\"HRBP\",\"测试\",\"运维\"]", JSON.toJSONString(names(rows(out, 6), "name")));
        assertEquals("薪酬谈判", rows(out, 6).getJSONObject(0).getString("responsibility"));
        // The stored 测试 role keeps the id the add call returned.
        assertEquals(added.getString("测试"), rows(out, 6).getJSONObject(1).getString("id"));
        // member 6201 moved to HRBP and renamed, 6203 went with its role, 周九 added
        assertEquals("[\"张三丰\",\"李四\",\"周九\"]", JSON.toJSONString(names(rows(out, 7), "name")));
        assertEquals("HRBP", rows(out, 7).getJSONObject(2).getString("team_role.name"));
    }

    @Test
    void queryTeamsByPage() {
        List<JSONObject> out = RequestRun.run("team-page");
        JSONObject first = out.get(0).getJSONObject("result");
        // total counts every matching team, while the page holds only two.
        assertEquals(3, first.getJSONObject("pagination").getIntValue("total"));
        JSONObject top = first.getJSONArray("data").getJSONObject(0);
        assertEquals("6003", top.getString("id"));
        // counts are not capped at the page size (2)
        assertEquals(3, top.getIntValue("roleCount"));
        assertEquals(3, top.getIntValue("memberCount"));
        assertEquals("李四", top.getJSONObject("leader").getString("name"));
        assertEquals("赵六", first.getJSONArray("data").getJSONObject(1).getJSONObject("leader").getString("name"));
        JSONObject second = out.get(1).getJSONObject("result").getJSONArray("data").getJSONObject(0);
        assertEquals("6001", second.getString("id"));
        // On the second page the role count is absent rather than zero.
        assertNull(second.get("roleCount"));
        JSONObject filtered = out.get(2).getJSONObject("result");
        assertEquals(1, filtered.getJSONObject("pagination").getIntValue("total"));
        assertEquals("[\"6004\",\"6002\"]", JSON.toJSONString(names(out.get(3).getJSONObject("result").getJSONArray("data"), "id")));
        JSONObject domain = out.get(4).getJSONObject("result");
        // The domain service reports page_no and page_size along with total.
        assertEquals("{\"total\":3,\"page_no\":2,\"page_size\":2}", domain.getJSONObject("pagination").toJSONString());
        assertEquals("[6003]", JSON.toJSONString(names(domain.getJSONArray("data"), "id")));
        JSONObject none = out.get(5).getJSONObject("result");
        // With no matches, data is empty and pagination has no total key.
        assertTrue(none.getJSONArray("data").isEmpty() && !none.getJSONObject("pagination").containsKey("total"));
    }

    @Test
    void standardRolesForTheModel() {
        List<JSONObject> out = RequestRun.run("team-std-role");
        // std_role is a JSON string, parsed again to read the roles, whose keys are Chinese field
        // labels.
        JSONArray picked = JSON.parseArray(out.get(0).getJSONObject("result").getString("std_role"));
        assertEquals("[\"产品经理\",\"测试工程师\"]", JSON.toJSONString(names(picked, "角色名称")));
        assertEquals("6301", picked.getJSONObject(0).getString("角色ID"));
        assertEquals("需求与规划", picked.getJSONObject(0).getString("角色职责"));
        // unparsable role list: no filter, all standard roles
        assertEquals(3, JSON.parseArray(out.get(1).getJSONObject("result").getString("std_role")).size());
    }

    @Test
    void teamValidationAndRollback() {
        // Loads the team-manage script's setup without running its calls, so the single calls
        // below work on its data.
        Runner.prepare(RequestRun.request("team-manage"));
        // An empty team object is refused before anything is saved.
        assertEquals("KDBizException: 团队信息为空。", call(APP + "addTeam", "[{}]").getString("error"));
        // a blank role name fails after the team was saved: the whole compose is rolled back
        JSONObject failed = call(APP + "composeTeam",
                "[{\"name\":\"回滚组\",\"target\":\"t\",\"minSize\":1},[{\"roleName\":\" \"}],[]]");
        assertEquals("KDBizException: 角色名称不能为空。", failed.getString("error"));
        // Queries recru_team by name to confirm the rolled-back team left no row.
        JSONObject teams = call("kd.bos.servicehelper.QueryServiceHelper.query",
                "[\"recru_team\",\"id\",[{\"property\":\"name\",\"cp\":\"=\",\"value\":\"回滚组\"}]]");
        assertTrue(teams.getJSONArray("result").isEmpty());
        // a disbanded team no longer blocks the same name and target
        String team = "[{\"name\":\"复用组\",\"target\":\"t\",\"minSize\":1}]";
        String id = call(APP + "addTeam", team).getJSONObject("result").getString("id");
        // The same name and target are refused while the first team is still active.
        assertTrue(call(APP + "addTeam", team).containsKey("error"));
        call("kd.tsc.recru.business.domain.team.TeamDomainService.disbandTeam", "[" + id + "]");
        assertTrue(call(APP + "addTeam", team).getJSONObject("result").containsKey("id"));
        // Disbanding an id with no team fails with the same empty-team message.
        assertEquals("KDBizException: 团队信息为空。",
                call("kd.tsc.recru.business.domain.team.TeamDomainService.disbandTeam", "[6999]").getString("error"));
    }

    /**
     * Collects one field from each row, in row order, keeping nulls.
     */
    private static JSONArray names(JSONArray rows, String key) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            out.add(rows.getJSONObject(i).get(key));
        }
        return out;
    }
}
