/*
 * Exercises the wallet presenters against the server: withdrawal, binding a card with an SMS code
 * and then setting a pay password, switching to hashed passwords, and real-name verification. Each
 * step goes through call, which clears the recorded calls, runs the action and returns the first
 * call the view receives, so every assertion sees exactly one answer.
 */
package com.ralnebex.redpacketsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.contract.PhoneCaptchaContract;
import com.ralnebex.redpacketsdk.contract.SetPayPwdContract;
import com.ralnebex.redpacketsdk.contract.VerifyIDContract;
import com.ralnebex.redpacketsdk.contract.WithdrawContract;
import com.ralnebex.redpacketsdk.presenter.impl.PhoneCaptchaPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SetPayPwdPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.VerifyIDPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.WithdrawPresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import org.junit.Test;

/**
 * Withdraw, card binding with the SMS code, the pay password, real-name check.
 */
public class WalletTest extends SdkTestBase {

    /**
     * Identity number used both for the bound card and for the successful real-name check. The
     * rejected check uses a different number.
     */
    private static final String ID_NO = "11010519491231002X";

    @Test
    public void withdrawLowersBalanceOnlyWithThePayPassword() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        // Only the first withdrawal succeeds; the wrong password gets 3003 and leaves 100.00 -
        // 30.00 = 70.00.
        assertEquals("dismissAndRefresh[]", withdraw("30.00", "123456"));
        assertEquals("onWithdrawError[3003, 支付密码错误，还可以再试4次]", withdraw("30.00", "654321"));
        assertEquals("70.00", server.balance("alice"));
    }

    @Test
    public void bindCardWithSmsCodeThenSetPayPwdAndHash() throws Exception {
        signIn("bob");
        // A null password seeds a wallet with no pay password yet, so setPayPwd below is the first
        // one.
        server.seedWallet("bob", "50.00", null);
        PhoneCaptchaPresenter captcha = new PhoneCaptchaPresenter();
        captcha.attach(view(PhoneCaptchaContract.View.class));
        BankInfo card = new BankInfo();
        card.realName = "张三";
        card.IDNo = ID_NO;
        card.cardNo = "6222020200112233445";
        card.phoneNo = "13800138000";
        // Success is startCountdown carrying a 36-character token. The verification step needs
        // that token as smsToken.
        String bind = call(() -> captcha.bindBankCard(card));
        assertTrue(bind, bind.matches("startCountdown\\[[0-9a-f-]{36}]"));
        card.smsToken = bind.substring("startCountdown[".length(), bind.length() - 1);
        // Prefixing "x" makes the code wrong whatever the server sent, so this fails with 3008.
        card.captcha = "x" + server.lastSmsCode();
        assertEquals("onCardVerifyError[3008, 验证码错误或已失效]", call(() -> captcha.bindCardVerify(card)));
        card.captcha = server.lastSmsCode();
        String verified = call(() -> captcha.bindCardVerify(card));
        // A successful verification answers toSetPayPwd with a new token.
        assertTrue(verified, verified.startsWith("toSetPayPwd["));

        SetPayPwdPresenter pwd = new SetPayPwdPresenter();
        pwd.attach(view(SetPayPwdContract.View.class));
        card.payPwd = "654321";
        // Still carrying the bind token, setPayPwd is refused with 3008. Only the token from
        // toSetPayPwd lets the password be set.
        assertEquals("onPayPwdError[3008, 请先验证银行卡]", call(() -> pwd.setPayPwd(card)));
        card.smsToken = verified.substring("toSetPayPwd[".length(), verified.length() - 1);
        assertEquals("toChangActivity[]", call(() -> pwd.setPayPwd(card)));
        // Sleeps while the main looper has nothing queued, up to about five seconds, so the
        // setting update's posted work is present before withdraw idles the looper.
        pwd.updateSetting();
        assertTrue(RPPreferenceManager.getInstance().isSHA256());
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The hashed password is accepted: 50.00 - 20.00 = 30.00.
        assertEquals("dismissAndRefresh[]", withdraw("20.00", "654321"));
        RPPreferenceManager.getInstance().setSHA256(false);
        // With hashing off, the same typed password is rejected and the balance stays 30.00.
        assertEquals("onWithdrawError[3003, 支付密码错误，还可以再试4次]", withdraw("20.00", "654321"));
        assertEquals("30.00", server.balance("bob"));
    }

    @Test
    public void verifyRealNameAndReadTheIdInfo() throws Exception {
        signIn("carol");
        VerifyIDPresenter presenter = new VerifyIDPresenter();
        presenter.attach(view(VerifyIDContract.View.class));
        // Before any verification the ID info request fails with 3021.
        assertEquals("onIDCardInfoError[3021, 未实名认证]", call(presenter::getIDCardInfo));
        // This number differs from ID_NO in its last character and is rejected with 3020. ID_NO
        // then succeeds with the same name.
        assertEquals("onVerifyIDError[3020, 姓名或身份证号无效]", call(() -> presenter.VerifyID("张三", "110105194912310021")));
        assertEquals("onVerifyIDSuccess[张三]", call(() -> presenter.VerifyID("张三", ID_NO)));
        // After verification the ID number comes back masked, with only its first three and last
        // four characters shown.
        assertEquals("showIDCardInfo[张三, 110***********002X]", call(presenter::getIDCardInfo));
    }

    /**
     * await("") matches any call, so this returns the first thing the view receives after the
     * action.
     */
    private String call(Runnable action) throws InterruptedException {
        calls.clear();
        action.run();
        return await("");
    }

    /**
     * Builds a new presenter for each withdrawal. The target account is "alipay:" followed by the
     * current user id.
     */
    private String withdraw(String amount, String pwd) throws InterruptedException {
        WithdrawPresenter presenter = new WithdrawPresenter();
        presenter.attach(view(WithdrawContract.View.class));
        return call(() -> presenter.withdrawToAccount(amount, pwd, "alipay:" + user.currentUserId));
    }
}
