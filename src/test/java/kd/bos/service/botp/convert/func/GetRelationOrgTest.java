/*
 * Exercises the GetRelationOrg conversion function against a small entrustment graph built once in
 * the static block. It checks pushes through a registered rule, direct calls that vary the
 * direction, the self preference and an option variable, a batch call whose stored answers later
 * calls read, and the argument checks. All tests share the static relations, org functions and the
 * t_relation rule, so changing any of them shifts the expected org ids everywhere.
 */
package kd.bos.service.botp.convert.func;

import static kd.bos.service.botp.example.BotpExample.pushArgs;
import static kd.bos.service.botp.example.BotpExample.rule;
import static kd.bos.service.botp.example.BotpExample.saveOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.ConvertService;
import kd.bos.service.botp.example.BotpExample;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GetRelationOrgTest {
    static {
        // 100 entrusts 300; 200 entrusts 300 and itself; 900 entrusts 910, 920, 930 (all of view 02 but 910).
        OrgUnitServiceHelper.addRelation("01", 100L, "02", 300L);
        OrgUnitServiceHelper.addRelation("01", 200L, "02", 300L);
        OrgUnitServiceHelper.addRelation("01", 200L, "02", 200L);
        for (long org : new long[] {910, 920, 930}) {
            OrgUnitServiceHelper.addRelation("01", 900L, "02", org);
        }
        // Org 910 is left out of function 02, so for 900 the first entrusted org that has the
        // function is 920.
        for (long org : new long[] {200, 300, 920, 930}) {
            OrgServiceHelper.addOrgFunc(org, "02");
        }
        // Stores 910, 920 and 930 as org records, so the orgs named in 900's relations exist as
        // org objects.
        for (long org : new long[] {910, 920, 930}) {
            DynamicObject orgObj = new DynamicObject(BotpExample.ORG);
            orgObj.set("id", org);
            BusinessDataWriter.save(new DynamicObject[] {orgObj});
        }
        // Org 200 also gets function 01, the entrusting function named by the third argument; the
        // reverse lookup from 300 is expected to yield 200 and not 100, which lacks it.
        OrgServiceHelper.addOrgFunc(200L, "01");
        // The rule fills the target org with what the source org entrusts, in direction '0', from
        // function 01 to 02; the push test depends on it.
        ConvertRuleCache.register(rule("t_relation", "GetRelationOrg(org, '0', '01', '02')"));
    }

    private static Object call(OperateOption option, Object... args) {
        // Each call builds a new function bound to a fresh CRExpressionContext over the given
        // option, so option variables such as botp_firstrelationorgid reach the call.
        return new GetRelationOrg().getInstance(new CRExpressionContext(option)).call(args);
    }

    @Test
    public void aPushMapsEachSourceOrgToItsEntrustedOrg() {
        // Three orders, from orgs 100, 200 and 300, go through the t_relation rule in one push.
        ConvertResultManager result = ConvertService.push(pushArgs("t_relation", saveOrder("R-1", 100, new int[] {1}), saveOrder("R-2", 200, new int[] {2}),
                saveOrder("R-3", 300, new int[] {3})));
        assertEquals(Collections.emptyList(), result.getReporter().getBreakMessages());
        List<DynamicObject> bills = result.getTargetBills();
        // Expected orgs per bill: 100 maps to 300, 200 maps to itself, and 300, which entrusts no
        // org, leaves the org empty; a null org is mapped to null instead of reading its key.
        assertEquals(Arrays.asList(300L, 200L, null), bills.stream().map(bill -> bill.get("org") == null ? null : ((DynamicObject) bill.get("org")).getPkValue())
                .collect(Collectors.toList()));
    }

    @Test
    public void theChoiceFollowsFirstOrgThenSelfThenFirstWithTheFunction() {
        OperateOption none = OperateOption.create();
        // Direction '0' looks up what 100 entrusts, giving 300; direction '1' looks from the
        // entrusted side, so 300 yields 200.
        assertEquals(300L, call(none, 100L, "0", "01", "02"));
        assertEquals(200L, call(none, 300L, "1", "01", "02"));
        // 200 entrusts both 300 and itself; by default it picks itself, and a fifth argument of
        // false drops that preference and yields 300.
        assertEquals(200L, call(none, 200L, "0", "01", "02"));
        assertEquals(300L, call(none, 200L, "0", "01", "02", false));
        // 910 comes first for 900 but lacks function 02, so 920, the next one that has it, is
        // chosen; a bare instance with no context gives the same answer.
        assertEquals(920L, call(none, 900L, "0", "01", "02"));
        assertEquals(920L, new GetRelationOrg().call(900L, "0", "01", "02"));
        OperateOption first = OperateOption.create();
        // The option variable names 930 as the first relation org, overriding the default choice
        // of 920.
        first.setVariableValue("botp_firstrelationorgid", "930");
        assertEquals(930L, call(first, 900L, "0", "01", "02"));
        // An org with no relations, and org 0, both yield 0L rather than null.
        assertEquals(0L, call(none, 910L, "0", "01", "02"));
        assertEquals(0L, call(none, 0L, "0", "01", "02"));
    }

    @Test
    public void batchCallAnswersEveryCallAndCallReadsTheStoredAnswer() {
        // The context is shared: batchCall computes answers for every parameter set,
        // putBatchRunResults stores them in the context, and the later calls read them back by
        // matching arguments.
        CRExpressionContext context = new CRExpressionContext(OperateOption.create());
        GetRelationOrg function = (GetRelationOrg) new GetRelationOrg().getInstance(context);
        // The three parameter sets mirror direct calls checked above, so the stored answers must
        // be 200, 300 and 0.
        BatchFuncRunParam self = new BatchFuncRunParam("GetRelationOrg", 200L, "0", "01", "02");
        BatchFuncRunParam notSelf = new BatchFuncRunParam("GetRelationOrg", 200L, "0", "01", "02", false);
        BatchFuncRunParam none = new BatchFuncRunParam("GetRelationOrg", 910L, "0", "01", "02");
        context.putBatchRunResults(function.batchCall(new HashSet<>(Arrays.asList(self, notSelf, none))));
        assertEquals(200L, function.call(200L, "0", "01", "02"));
        assertEquals(300L, function.call(200L, "0", "01", "02", false));
        assertEquals(0L, function.call(910L, "0", "01", "02"));
    }

    @Test
    public void missingArgumentsAndABlankEntrustedViewTypeAreRefused() {
        // The first argument list stops at three values and the second gives a blank entrusted
        // function; both must raise KDBizException.
        for (Object[] args : new Object[][] {{100L, "0", "01"}, {100L, "0", "01", " "}}) {
            try {
                call(OperateOption.create(), args);
                // Reaching this line means no exception was thrown, which fails the test.
                fail();
            } catch (KDBizException e) {
                // The expected message follows the argument count: fewer than four means too few
                // arguments, otherwise the blank fourth argument is reported.
                assertEquals(args.length < 4 ? "函数GetRelationOrg的参数不够，参数包括'源组织'、'委托方向'、'委托方组织职能'、'受托方组织职能'"
                        : "函数GetRelationOrg的'受托组织职能'参数不能为空", e.getMessage());
            }
        }
    }
}
