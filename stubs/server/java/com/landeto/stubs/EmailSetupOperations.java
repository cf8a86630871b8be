package com.landeto.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in back end (see StubServer): the shop's email product records, for the
 * email setup screens (ecc/). Answers CSA's GetEmailCredits, GetEmailInfoForShopper,
 * ActivateEmailCredit, SetEmailAccount and GetEmailAddressesForShopper from the signed-in
 * shopper's block in data/email-setup. A redeemed credit becomes a plan on the chosen domain; a
 * new address takes one of its plan's addresses and some of its space, and is made a mailbox
 * of the mail stand-in.
 */
final class EmailSetupOperations {

    /** Where new addresses become mailboxes: the mail stand-in's store. */
    interface Mailboxes {
        boolean exists(String address);

        void create(String address, String password);
    }

    private static final class Plan {
        String uid, name, description;
        int addresses, spaceMB;
        LocalDate expires;
        final List<String> made = new ArrayList<>();
        int usedMB;
    }

    private static final class Credit {
        String type, displayGroupId, childProductId, displayGroup, description;
        int count;
    }

    private static final class Account {
        final List<Plan> plans = new ArrayList<>();
        final List<Credit> credits = new ArrayList<>();
    }

    private final Shoppers shoppers;
    private final Mailboxes mailboxes;
    private final Map<String, Account> accounts = new HashMap<>();

    EmailSetupOperations(Shoppers shoppers, Path file, Mailboxes mailboxes) throws IOException {
        this.shoppers = shoppers;
        this.mailboxes = mailboxes;
        Account a = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("shopper ")) {
                a = accounts.computeIfAbsent(line.substring(8).strip().toLowerCase(Locale.ROOT), k -> new Account());
                continue;
            }
            String key = line.substring(0, line.indexOf(':')).strip();
            String[] p = line.substring(line.indexOf(':') + 1).split("\\|");
            for (int i = 0; i < p.length; i++) {
                p[i] = p[i].strip();
            }
            switch (key) {
                case "plan" -> {
                    Plan plan = new Plan();
                    plan.uid = p[0];
                    plan.name = p[1];
                    plan.description = p[2];
                    plan.addresses = Integer.parseInt(p[3]);
                    plan.spaceMB = Integer.parseInt(p[4]);
                    String days = p[5].replaceFirst("^expires\\s+", "");
                    plan.expires = days.matches("[+-]\\d+") ? LocalDate.now().plusDays(Long.parseLong(days)) : LocalDate.parse(days);
                    a.plans.add(plan);
                }
                case "address" -> {
                    Plan plan = a.plans.stream().filter(x -> x.uid.equals(p[0])).findFirst().orElseThrow();
                    plan.made.add(p[1]);
                }
                case "credit" -> {
                    Credit c = new Credit();
                    c.type = p[0];
                    c.displayGroupId = p[1];
                    c.childProductId = p[2];
                    c.count = Integer.parseInt(p[3]);
                    c.displayGroup = p[4];
                    c.description = p[5];
                    a.credits.add(c);
                }
                default -> throw new IllegalArgumentException("email-setup: unknown key " + key);
            }
        }
    }

    void register(SoapEndpoint csa) {
        csa.on("GetEmailCredits", call -> signedIn(call, (s, a) -> SoapEndpoint.Answer.of(
                Xml.element("EmailCreditCount", String.valueOf(a.credits.stream().mapToInt(c -> c.count).sum())))));
        csa.on("GetEmailInfoForShopper", call -> signedIn(call, this::info));
        csa.on("ActivateEmailCredit", call -> signedIn(call, (s, a) -> activate(s, a, call.params("ActivateEmailCreditParameters"))));
        csa.on("SetEmailAccount", call -> signedIn(call, (s, a) -> setAccount(a, call.params("SetEmailAccountParameters"))));
        csa.on("GetEmailAddressesForShopper", call -> signedIn(call, (s, a) -> {
            StringBuilder b = new StringBuilder("<ArrayOfString>");
            a.plans.forEach(p -> p.made.forEach(m -> b.append(Xml.element("string", m))));
            return SoapEndpoint.Answer.of(b.append("</ArrayOfString>").toString());
        }));
    }

    private interface ForAccount {
        SoapEndpoint.Answer answer(Shoppers.Shopper s, Account a) throws Exception;
    }

    private SoapEndpoint.Answer signedIn(SoapEndpoint.Call call, ForAccount op) throws Exception {
        Shoppers.Shopper s = shoppers.session(call.memAuthToken(), call.shopperToken());
        if (s == null) {
            return SoapEndpoint.Answer.notSignedIn();
        }
        synchronized (accounts) {
            return op.answer(s, accounts.computeIfAbsent(s.login().toLowerCase(Locale.ROOT), k -> new Account()));
        }
    }

    /** Plans (ECCEmailPlanHandler's EmailPlanInfo), credits with the domains they may go on, and the shopper's domains. */
    private SoapEndpoint.Answer info(Shoppers.Shopper s, Account a) {
        StringBuilder b = new StringBuilder("<EmailInfo><EmailPlans>");
        for (Plan p : a.plans) {
            b.append(planInfo(p));
        }
        b.append("</EmailPlans><EmailCredits>");
        for (Credit c : a.credits) {
            if (c.count <= 0) {
                continue;
            }
            b.append(Xml.open("EmailCreditInfo", "DisplayGroupId", c.displayGroupId, "ChildUnifiedProductId", c.childProductId,
                    "CreditType", c.type, "ParentDisplayGroupId", "0", "AvailableCredits", String.valueOf(c.count),
                    "ParentDisplayGroup", "", "DisplayGroup", c.displayGroup, "Description", c.description));
            for (Shoppers.Domain d : s.domains()) {
                if (a.plans.stream().noneMatch(p -> p.description.endsWith(d.name()))) {
                    b.append(Xml.tag("AvailableEmailDomain", "ParentResourceId", "dom-" + d.name(), "DomainName", d.name(),
                            "ParentResourceType", "domain"));
                }
            }
            b.append("</EmailCreditInfo>");
        }
        b.append("</EmailCredits><AvailableDomains>");
        s.domains().forEach(d -> b.append(Xml.element("AvailableDomainName", d.name())));
        return SoapEndpoint.Answer.of(b.append("</AvailableDomains></EmailInfo>").toString());
    }

    private static String planInfo(Plan p) {
        int remainingMB = p.spaceMB - p.usedMB;
        return Xml.tag("EmailPlanInfo", "AccountUID", p.uid, "Status", "Active", "PlanName", p.name, "Description", p.description,
                "ExpireDate", p.expires + "T00:00:00", "SpaceUsed", p.usedMB + " MB", "SpaceRemaining", remainingMB + " MB",
                "AddressesUsed", String.valueOf(p.made.size()), "AddressesRemaining", String.valueOf(p.addresses - p.made.size()),
                "MaxSize", p.spaceMB + " MB", "AdditionalDiskSpace", "0", "SpaceRemainingInKB", String.valueOf(remainingMB * 1024));
    }

    /** Redeems one credit of the asked kind on one of the shopper's domains; answers the new plan. */
    private SoapEndpoint.Answer activate(Shoppers.Shopper s, Account a, Map<String, String> q) {
        Credit credit = a.credits.stream().filter(c -> c.count > 0 && c.type.equals(q.get("creditType"))
                && c.displayGroupId.equals(q.get("displayGroupId"))).findFirst().orElse(null);
        String domain = q.getOrDefault("domainName", "");
        if (credit == null) {
            return SoapEndpoint.Answer.error(1, "No credit", "There is no such email credit left on this account.");
        }
        if (s.domains().stream().noneMatch(d -> d.name().equalsIgnoreCase(domain))) {
            return SoapEndpoint.Answer.error(2, "Unknown domain", "The domain " + domain + " is not in this account.");
        }
        credit.count--;
        Plan plan = new Plan();
        plan.uid = UUID.randomUUID().toString();
        plan.name = credit.displayGroup;
        plan.description = credit.description + " for " + domain;
        plan.addresses = 1;
        plan.spaceMB = 1024;
        plan.expires = LocalDate.now().plusYears(1);
        a.plans.add(plan);
        return SoapEndpoint.Answer.of("<Result>" + Xml.element("ResultCode", "0") + planInfo(plan) + "</Result>");
    }

    /** Makes the address on the plan, as a mailbox of the mail stand-in, if the plan has room and the address is free. */
    private SoapEndpoint.Answer setAccount(Account a, Map<String, String> q) {
        Plan plan = a.plans.stream().filter(p -> p.uid.equals(q.get("accountUid"))).findFirst().orElse(null);
        String address = q.getOrDefault("emailAddress", "").toLowerCase(Locale.ROOT);
        String password = q.getOrDefault("password", "");
        int diskMB = Integer.parseInt(q.getOrDefault("diskSpace", "0"));
        if (plan == null) {
            return SoapEndpoint.Answer.error(1, "Unknown plan", "There is no such email plan on this account.");
        }
        if (plan.made.size() >= plan.addresses) {
            return SoapEndpoint.Answer.error(2, "Plan full", "All addresses of this plan are in use.");
        }
        if (mailboxes.exists(address)) {
            return SoapEndpoint.Answer.error(3, "Address taken", "The email address " + address + " already exists.");
        }
        if (diskMB > plan.spaceMB - plan.usedMB) {
            return SoapEndpoint.Answer.error(4, "Not enough space", "The plan has " + (plan.spaceMB - plan.usedMB) + " MB left.");
        }
        mailboxes.create(address, password);
        plan.made.add(address);
        plan.usedMB += diskMB == 0 ? plan.spaceMB - plan.usedMB : diskMB;
        return SoapEndpoint.Answer.ok("Created " + address);
    }
}
