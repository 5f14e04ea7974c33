/*
 * Marks one locally stored reward as checked and returns it. The reward is found by the id given
 * to the constructor, through the reward DAO of the helper passed to doWork.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class CheckRewardWork implements DataWorkV3<Reward> {

    private int rewardId;

    public CheckRewardWork(int rewardId) {
        this.rewardId = rewardId;
    }

    @Override
    public Reward doWork(Context context, GartetorDBHelper dbHelper)
            throws MusicPlayAlongAPIException {
        RuntimeExceptionDao<Reward, Integer> rewardDao = dbHelper.getRewardDao();
        Reward reward = rewardDao.queryForId(rewardId);

        // Writes only when the reward exists and is still unchecked, so repeat calls make no
        // further update. A missing id returns null.
        if (reward != null && !reward.isChecked()) {
            reward.setChecked(true);
            rewardDao.update(reward);
        }

        return reward;
    }

}
