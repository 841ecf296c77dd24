package kd.epm.eb.formplugin.ruleexec.service;

/**
 * 规则执行方案微服务（epm/eb/RuleExecCaseService）
 */
public class RuleExecCaseService {
}
