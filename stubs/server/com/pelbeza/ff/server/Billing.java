/*
 * Stand-in for the telco's billing service that charges a location lookup. It always answers
 * unpaid (insufficient balance); only test code may switch it to paid to reach the success path.
 */
package com.pelbeza.ff.server;

import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.model.ChargingRequest;
import com.pelbeza.ff.api.model.ChargingResponse;

public class Billing {

	/** Whether charges go through: never, unless test code sets it. */
	private static volatile boolean paid = false;

	private Billing() {
	}

	static ChargingResponse charge(ChargingRequest request) {
		ChargingResponse response = new ChargingResponse(request.getServiceId(), request.getChannelId(),
				request.getChargeMsisdn(), request.getChargeTelco(), null);
		response.setRefId(request.getRefId());
		if (paid) {
			response.setChargeId("charge-" + request.getRefId());
			response.setBillPrice(request.getBillPrice());
			response.setResultCode(ErrorCode.SUCCESS.getCode());
		} else {
			response.setIsInsfcBal(1);
			response.setResultCode(ErrorCode.INSUFFICIENT_BAL.getCode());
		}
		return response;
	}
}
